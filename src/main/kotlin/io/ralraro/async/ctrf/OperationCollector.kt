/*
 * Gathers the API operations that one async exchange exercised, adding them to a set the caller
 * owns. collectOperations delegates to addOperations, which checks four slots: main, reply, retry
 * and DLQ. Each slot is paired with the protocol seen in the matching actual message result.
 * addOperation drops slots with no operation or no resolvable protocol, and builds an
 * AsyncAPIOperation for the rest.
 */
package io.ralraro.async.ctrf

import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.exchange.findProtocol
import io.ralraro.async.result.AsyncResult
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation

const val UNKNOWN_NAME = "Unknown"

/**
 * The slots are checked independently, so a run with only a main operation adds at most one entry,
 * and a null exchange adds none.
 */
private fun addOperations(operations: MutableSet<APIOperation>, exchange: OperationExchange?, asyncResult: AsyncResult, testType: String) {
    addOperation(operations, testType, exchange?.operation, asyncResult.actualMessageResult?.protocol?.value)
    addOperation(operations, testType, exchange?.replyOperation, asyncResult.actualReplyMessageResult?.protocol?.value)
    addOperation(operations, testType, exchange?.retryOperation?.operation, asyncResult.actualRetryMessageResult?.protocol?.value)
    addOperation(operations, testType, exchange?.dlqOperation?.operation, asyncResult.actualDlqMessageResult?.protocol?.value)
}

private fun addOperation(
    operations: MutableSet<APIOperation>,
    testType: String,
    operation: Operation?,
    protocolValue: String?,
) {
    if (operation == null) return
    // The observed protocol takes precedence over the operation's first server protocol. With
    // neither, the operation is left out of the set.
    val protocolValue = protocolValue ?: operation.firstServerProtocol() ?: return

    // The name comes from the action resolved for the test type, and the protocol string is turned
    // into a protocol value by findProtocol.
    operations += AsyncAPIOperation(
        operation.action.forOperationName(testType).toString(),
        operation.channelAddress,
        operation.channel.name,
        findProtocol(protocolValue)
    )
}

/**
 * Mutates the given set instead of returning one, which lets the record populate its operations
 * inside buildSet.
 */
fun collectOperations(operations: MutableSet<APIOperation>, exchange: OperationExchange?, asyncResult: AsyncResult, testType: String) {
    addOperations(operations, exchange, asyncResult, testType)
}
