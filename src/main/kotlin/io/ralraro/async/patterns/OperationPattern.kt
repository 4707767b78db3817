/*
 * Binds a message pattern to its examples, operation id and description.
 */
package io.ralraro.async.patterns

import io.ralraro.async.models.MessageExample

class OperationPattern(
    val messagePattern: MessagePattern,
    val examples: List<MessageExample>,
    val operationId: String = "",
    val description: String
) {
}
