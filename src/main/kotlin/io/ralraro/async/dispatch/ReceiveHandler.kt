/*
 * Handles exchanges that only receive. process waits on the configured channel with
 * runBeforeFixtures set to true, and matches picks exchanges whose action in the given mode is
 * RECEIVE with no reply, retry or DLQ operation.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ExecutionMode
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.TopicSubscriber
import org.joda.time.Instant

internal class ReceiveHandler(
    private val executor: TopicSubscriber,
    private val channel: Operation,
) : MessageHandler {
    override fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult =
        executor.awaitResponse(channel, null, timeout, startTime, runBeforeFixtures = true)

    companion object {
        fun matches(exchange: OperationExchange, mode: ExecutionMode): Boolean {
            return exchange.operation.action.forExecutionMode(mode) == Action.RECEIVE &&
                exchange.replyOperation == null &&
                exchange.retryOperation == null &&
                exchange.dlqOperation == null
        }
    }
}
