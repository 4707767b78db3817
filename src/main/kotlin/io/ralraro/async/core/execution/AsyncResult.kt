/*
 * Holds what one operation exchange produced: the message seen, an optional reply and a match
 * result for each. Both results default to success, so a side that was never checked does not fail
 * the whole.
 */
package io.ralraro.async.core.execution

import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.core.Result

data class AsyncResult(
    val actualMessage: MessageValue? = null,
    val actualReplyMessage: MessageValue? = null,
    val actualMessageResult: Result = Result.Success(),
    val actualReplyMessageResult: Result = Result.Success(),
    val operationExchange: OperationExchange,
) {
    val operationId: String
        get() = operationExchange.operation.operationId

    val isSuccessful: Boolean
        get() = actualMessageResult.isSuccess() && actualReplyMessageResult.isSuccess()

    /**
     * Joins the reports of the failed results, message first, each followed by newLine; empty when
     * both succeed.
     */
    fun errorReport(): String = buildString {
        if (!actualMessageResult.isSuccess())
            append(actualMessageResult.reportString() + newLine)
        if (!actualReplyMessageResult.isSuccess())
            append(actualReplyMessageResult.reportString() + newLine)
    }

    fun resolveExamples(): AsyncResult {
        val (operation, replyOperation) = operationExchange

        val resolvedActualMessage = actualMessage?.resolve(operation.messagePattern)
        // The reply is resolved only when the exchange has a reply operation; otherwise it becomes
        // null, even if a reply was set.
        val resolvedActualReplyMessage = replyOperation?.let { actualReplyMessage?.resolve(it.messagePattern) }

        return copy(actualMessage = resolvedActualMessage, actualReplyMessage = resolvedActualReplyMessage)
    }
}
