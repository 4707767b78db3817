/*
 * Pairs one action and topic with a message pattern and an optional fixed example. Example lookups
 * go to the pattern, and resolve builds the outgoing message for this topic, from the fixed
 * example if one is set, otherwise generated from the pattern.
 */
package io.ralraro.async.core.execution.operation

import io.ralraro.async.core.message.value.MessageExample
import io.ralraro.async.core.message.value.MessagePattern
import io.ralraro.async.core.message.value.MessageValue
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
        return messagePattern.examples
    }

    /**
     * Returns the first example with that name, or null when none has it.
     */
    fun findExample(exampleName: String): MessageExample? {
        return messagePattern.findExample(exampleName)
    }

    fun resolve(resolver: Resolver): MessageValue {
        // A fixed example wins over generation, with its topic replaced by this operation's topic.
        return if (messageExample != null)
            messageExample.value.copy(topic = topic)
        else
            messagePattern.generateExample(resolver, topic)
    }
}
