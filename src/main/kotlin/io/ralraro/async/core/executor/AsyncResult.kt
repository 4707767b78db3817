/*
 * Carries the outcome of one test exchange: the actual message, an optional reply, and a result
 * for each. Both results default to success, so a part that was never set cannot fail the whole.
 */
package io.ralraro.async.core.executor

import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.core.Result

data class AsyncResult(
    val actualMessage: MessageValue? = null,
    val actualReplyMessage: MessageValue? = null,
    val actualMessageResult: Result = Result.Success(),
    val actualReplyMessageResult: Result = Result.Success(),
    val operationExchange: OperationExchange
) {
    fun isSuccess(): Boolean {
        // Both results must pass; a result that was never set keeps its default success.
        return actualMessageResult.isSuccess() && actualReplyMessageResult.isSuccess()
    }
    /**
     * Joins the report strings of just the failing results, one per line; empty when both pass.
     */
    fun getFailureReport(): String {
        val builder = StringBuilder()

        if (!actualMessageResult.isSuccess()) {
            builder.append(
                actualMessageResult.reportString() + newLine
            )
        }
        if (!actualReplyMessageResult.isSuccess()) {
            builder.append(
                actualReplyMessageResult.reportString() + newLine
            )
        }
        return builder.toString()
    }
}
