/*
 * Holds the messages seen for one operation exchange with the match result of each. Callers use it
 * to ask for overall success, a failure text, or a copy whose messages are resolved against the
 * exchange's patterns. Both results default to success, so a slot that was never checked never
 * counts as a failure.
 */
package io.ralraro.async.core.impl.execution

import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.core.Result

data class AsyncResult(
    val actualMessage: MessageValue? = null,
    val actualReplyMessage: MessageValue? = null,
    val actualMessageResult: Result = Result.Success(),
    val actualReplyMessageResult: Result = Result.Success(),
    val operationExchange: OperationExchange,
) {
    fun operationName(): String = operationExchange.operation.name
    fun isSuccess(): Boolean = actualMessageResult.isSuccess() && actualReplyMessageResult.isSuccess()

    /**
     * Appends each failed result's report followed by newLine, request first, so the text is empty
     * when both succeed.
     */
    fun failureReport(): String {
        val failureReport = StringBuilder("")
        if (!actualMessageResult.isSuccess()) failureReport.append(actualMessageResult.reportString() + newLine)
        if (!actualReplyMessageResult.isSuccess()) failureReport.append(actualReplyMessageResult.reportString() + newLine)
        return failureReport.toString()
    }

    /**
     * The reply message is kept only when the exchange has a reply operation with a message
     * pattern; otherwise the copy's reply message becomes null.
     */
    fun resolveMessages(): AsyncResult {
        val (requestOperation, replyOperation) = operationExchange
        return this.copy(
            actualMessage = this.actualMessage?.resolve(requestOperation.messagePattern),
            actualReplyMessage = replyOperation?.messagePattern?.let { replyPattern -> this.actualReplyMessage?.resolve(replyPattern) },
        )
    }
}
