/*
 * Subscribes to the retry topic and sends the primary message, then hands the waiting for retry
 * messages to the retry configuration's awaitRetryReply, which produces the final result.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.ctrf.TimeoutConfig
import org.joda.time.Instant

class RetryHandler(
    private val subscriber: TopicSubscriber,
    private val sendTopic: Operation,
    private val retryConfig: RetryOperation,
) : MessageHandler {

    override fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        val subscriptionResult =
            subscriber.subscribeAll(operations = listOf(retryConfig.operation), timeout, startTime)
        // A non-null subscription result ends processing before anything is sent.
        if (subscriptionResult != null) return subscriptionResult

        val primaryResult: AsyncResult = subscriber.runScenario(timeout, true).withDestinations()
        // An unsuccessful primary result is returned without waiting for retries.
        if (!primaryResult.isSuccessful())
            return primaryResult

        return retryConfig.awaitRetryReply(
            subscriber = subscriber,
            initialResult = primaryResult,
            startTime = startTime,
            timeoutConfig = timeout,
            executionMode = subscriber.executionMode,
        )
    }

    companion object {
        /**
         * Matches a SEND action that has a retry operation but no reply or DLQ operation;
         * ReplyRetryHandler takes the same case when a reply is also set.
         */
        fun isRetryOnly(operationExchange: OperationExchange, executionMode: ExecutionMode): Boolean {
            with(operationExchange) {
                return operation.action.forExecutionMode(executionMode) == Action.SEND
                        && replyOperation == null && retryOperation != null && dlqOperation == null
            }
        }
    }
}
