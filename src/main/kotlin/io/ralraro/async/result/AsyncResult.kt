/*
 * Holds the outcome of one async scenario: up to four message results (main, reply, retry,
 * dead-letter), optional before and after fixture results, the operation exchange and a duration.
 * A result that is absent counts as passing. toResult reduces it to a core Result. On failure it
 * first uses withDestinations to attach each destination's schema, then joins the reports of only
 * the failing parts.
 */
package io.ralraro.async.result

import io.ralraro.async.constants.newLine
import io.ralraro.async.message.MessageValue
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.reporter.ctrf.model.CtrfTestOutput

data class AsyncResult(
    val actualMessageResult: MessageResult? = null,
    val actualReplyMessageResult: MessageResult? = null,
    val actualRetryMessageResult: MessageResult? = null,
    val actualDlqMessageResult: MessageResult? = null,
    val operationExchange: OperationExchange?,
    val duration: Long,
    val beforeFixtureResult: io.ralraro.core.Result? = null,
    val afterFixtureResult: io.ralraro.core.Result? = null
) {
    /**
     * These are body properties, so copy() runs the constructor again and recomputes them from the
     * new message results.
     */
    val message: MessageValue? = actualMessageResult?.message
    val replyMessage: MessageValue? = actualReplyMessageResult?.message
    val retryMessage: MessageValue? = actualRetryMessageResult?.message
    val dlqMessage: MessageValue? = actualDlqMessageResult?.message

    /**
     * The order is main, reply, retry, dead-letter, and absent messages are skipped. With only a
     * main and a dead-letter message the list has two entries, and either can be null when its
     * topic is null.
     */
    fun readMessageNames(): List<String?> = listOfNotNull(message, replyMessage, retryMessage, dlqMessage).map { it.topic }
    fun readOperationId(): String? = operationExchange?.operation?.operationId
    /**
     * A null result passes the check, because `?.isSuccess() == false` is false when the result is
     * null. So an instance with every result null is successful.
     */
    fun isSuccessful(): Boolean {
        if (beforeFixtureResult?.isSuccess() == false) return false
        if (actualMessageResult?.isSuccess() == false) return false
        if (actualReplyMessageResult?.isSuccess() == false) return false
        if (actualRetryMessageResult?.isSuccess() == false) return false
        if (actualDlqMessageResult?.isSuccess() == false) return false
        if (afterFixtureResult?.isSuccess() == false) return false

        return true
    }

    /**
     * Only failing parts are appended, each followed by newLine, in the same order that
     * isSuccessful checks them. When everything passes, the string is empty.
     */
    fun readReportString(): String {
        val builder = StringBuilder()

        if (beforeFixtureResult?.isSuccess() == false)
            builder.append(beforeFixtureResult.reportString() + newLine)

        if (actualMessageResult?.isSuccess() == false)
            builder.append(actualMessageResult.readReportString() + newLine)

        if (actualReplyMessageResult?.isSuccess() == false)
            builder.append(actualReplyMessageResult.readReportString() + newLine)

        if (actualRetryMessageResult?.isSuccess() == false)
            builder.append(actualRetryMessageResult.readReportString() + newLine)

        if (actualDlqMessageResult?.isSuccess() == false)
            builder.append(actualDlqMessageResult.readReportString() + newLine)

        if (afterFixtureResult?.isSuccess() == false)
            builder.append(afterFixtureResult.reportString() + newLine)

        return builder.toString()
    }

    // Attaches the message pattern of each destination in the exchange to the matching message result.
    fun withDestinations(): AsyncResult {
        // Without an exchange there are no destinations to apply, so the same instance is returned
        // unchanged.
        val exchange = operationExchange ?: return this

        val destination = exchange.operation
        val replyDestination = exchange.replyOperation
        val retryDestination = exchange.retryOperation
        val dlqDestination = exchange.dlqOperation

        // The reply pattern is read straight from replyOperation. The retry and dead-letter
        // patterns are read through their nested operation.
        return copy(
            actualMessageResult = actualMessageResult?.withDestination(destination.messagePattern),
            actualReplyMessageResult = replyDestination?.messagePattern?.let { actualReplyMessageResult?.withDestination(it) },
            actualRetryMessageResult = retryDestination?.operation?.messagePattern?.let { actualRetryMessageResult?.withDestination(it) },
            actualDlqMessageResult = dlqDestination?.operation?.messagePattern?.let { actualDlqMessageResult?.withDestination(it) },
        )
    }

    /**
     * Success carries no report. The failure text is built from the withDestinations copy, so the
     * reported messages carry their destination schemas.
     */
    fun toResult(): io.ralraro.core.Result {
        if (this.isSuccessful()) return io.ralraro.core.Result.Success()
        return io.ralraro.core.Result.Failure(withDestinations().readReportString())
    }

    fun readMessageBody(): String? {
        return message?.toReport()
    }

    /**
     * The order is retry, reply, then dead-letter, and each entry has duration 0. The main message
     * is left out here; readMessageBody reports it.
     */
    fun toCtrfTestOutputs(): List<CtrfTestOutput> {
        return buildList {
            retryMessage?.toReport()?.let { body -> add(CtrfTestOutput("Retry Message", body, duration = 0)) }
            replyMessage?.toReport()?.let { body -> add(CtrfTestOutput("Reply Message", body, duration = 0)) }
            dlqMessage?.toReport()?.let { body -> add(CtrfTestOutput("DLQ Message", body, duration = 0)) }
        }
    }
}
