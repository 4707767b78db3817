/*
 * Holds a channel's operation patterns keyed by name and its parameter patterns, and gathers the
 * message examples of every operation.
 */
package io.ralraro.async.patterns

import io.ralraro.async.models.MessageExample
import io.ralraro.core.pattern.Pattern

data class ChannelPattern(
    val operationPatterns: Map<String, OperationPattern>,
    val parameterPatterns: Map<String, Pattern>,
    val description: String = "",
) {
    fun getMessageExamples() =
        this.operationPatterns.values.flatMap { operationPattern -> operationPattern.examples }
}
