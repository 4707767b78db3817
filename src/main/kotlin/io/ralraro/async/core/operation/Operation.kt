package io.ralraro.async.core.operation

import io.ralraro.async.core.message.value.MessagePattern
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.message.value.MessageExample
import io.ralraro.core.Resolver

/**
 * A single operation: one named action on one topic,
 * carrying the message pattern that defines its body.
 *
 * The reply of a request/reply exchange lives in
 * [OperationExchange.replyOperation], not here.
 */
data class Operation(
    val name: String,
    val action: Action,
    val topic: String,
    val messagePattern: MessagePattern,
    val messageExample: MessageExample? = null,
    val operationId: String = "",
) {
    /** The named examples of the message pattern. */
    fun listExamples(): List<MessageExample> = messagePattern.examples

    fun findExample(exampleName: String): MessageExample? = messagePattern.findExample(exampleName)

    fun resolveMessage(resolver: Resolver): MessageValue {
        // A fixed example wins over generation; its topic is replaced with this operation's topic,
        // so the message always goes to this operation's topic.
        if (messageExample != null) return messageExample.value.copy(topic = topic)
        // Without a fixed example, a fresh message is generated for this topic.
        return messagePattern.generateExample(resolver, topic)
    }
}
