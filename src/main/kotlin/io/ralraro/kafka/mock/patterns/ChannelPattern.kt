/*
 * Groups operation patterns and parameter patterns by name, with an optional description.
 */
package io.ralraro.kafka.mock.patterns

import io.ralraro.core.pattern.Pattern

data class ChannelPattern(
    val operationPatterns: Map<String, OperationPattern>,
    val parameterPatterns: Map<String, Pattern>,
    val description: String = ""
)
