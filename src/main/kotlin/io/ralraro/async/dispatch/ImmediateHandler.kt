/*
 * Runs the scenario in one step and replaces the result's duration with the milliseconds since the
 * caller's start instant. The companion check picks this handler for an exchange that only sends.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.async.ctrf.TimeoutConfig
import org.joda.time.Instant

class ImmediateHandler(private val subscriber: TopicSubscriber) : MessageHandler {

    override fun process(
        timeout: TimeoutConfig,
        startTime: Instant,
    ): AsyncResult = subscriber.runScenario(timeout, true)
        .copy(duration = Instant.now().millis - startTime.millis)

    companion object {
        // True only when the action resolves to SEND in the given mode and no reply, retry or DLQ
        // operation is set.
        fun isImmediate(operationExchange: OperationExchange, executionMode: ExecutionMode): Boolean {
            with(operationExchange) {
                return operation.action.forExecutionMode(executionMode) == Action.SEND
                        && replyOperation == null && retryOperation == null && dlqOperation == null
            }
        }
    }
}
