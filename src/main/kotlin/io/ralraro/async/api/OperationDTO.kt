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
    /**
     * Derived from both the operation's action and the exchange's execution mode.
     */
    val action: AsyncActionType = AsyncActionType.from(operation.action, exchange.executionMode)

    val payloadPattern: Pattern = operation.primaryPattern()
    val headersPattern: Pattern = operation.secondaryPattern()
    val correlationJsonPointer: String? = operation.bindingName()
    /**
     * Null when the operation has no binding details.
     */
    val correlationLocation: CorrelationLocation? = operation.bindingDetails()?.let { CorrelationLocation.from(it) }
}
