package io.ralraro.async.core.execution.operation

import io.ralraro.async.core.impl.message.Message
import io.ralraro.async.core.impl.message.MessageExample
import io.ralraro.async.core.impl.message.MessagePattern
import io.ralraro.core.Resolver

data class Operation(
    val name: String,
    val action: Action,
    val topic: String,
    val messagePattern: MessagePattern,
    val messageExample: MessageExample? = null,
    val operationId: String = ""
) {
    fun getMessageExamples(): List<MessageExample> {
        return messagePattern.examples()
    }

    fun findExample(exampleName: String): MessageExample? {
        return messagePattern.findExample(exampleName)
    }

    fun resolve(resolver: Resolver): Message {
        // A fixed example wins over generation, with its topic replaced by this operation's topic.
        // Either message then passes through resolveMessage.
        val ralraroMessageExample = if (messageExample != null)
            messageExample.toMessage().copy(topic = topic)
        else
            messagePattern.generateMessage(resolver, topic)

        return messagePattern.resolveMessage(ralraroMessageExample, resolver)
    }
}
