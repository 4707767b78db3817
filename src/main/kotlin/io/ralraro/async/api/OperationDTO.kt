/*
 * Flattens an Operation and its OperationExchange into values computed once at construction. These
 * are the topic, the action type (from the operation's action and the exchange's execution mode),
 * the payload and header patterns, and the correlation pointer and location; oppositeDTO may link
 * another operation.
 */
package io.ralraro.async.api

import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.core.pattern.Pattern

data class OperationDTO(
    val exchange: OperationExchange,
    val operation: Operation,
    val oppositeDTO: OperationDTO? = null
) {
    val topic: String = operation.channelAddress
    val action: AsyncActionType = AsyncActionType.from(operation.action, exchange.executionMode)

    val payloadPattern: Pattern = operation.payloadPattern()
    val headersPattern: Pattern = operation.headersPattern()
    val correlationJsonPointer: String? = operation.correlationIdPointer()
    /**
     * This is null when the operation gives no correlation location.
     */
    val correlationLocation: CorrelationLocation? = operation.correlationIdLocation()?.let { CorrelationLocation.from(it) }
}
