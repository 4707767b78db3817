/*
 * Bundles a message pattern with example strings, an operation id and a description.
 */
package io.ralraro.kafka.mock.patterns

class OperationPattern(
    val messagePattern: MessagePattern, val examples: List<String>, val operationId: String = "", val description: String
)
