/*
 * Sends the scenario message and then waits for a matching message on the DLQ operation. process
 * first subscribes to the DLQ operation and returns any non-null subscribeAll result at once.
 * Otherwise it runs the scenario and, if sending succeeded, passes the send result to
 * awaitValidMessage, whose result is returned directly. matches accepts send exchanges that have a
 * DLQ operation and no reply or retry operation.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ExecutionMode
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.core.messaging.exchange.dlq.DlqOperation
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.TopicSubscriber
import org.joda.time.Instant

internal class SendWithRetryHandler(
    private val executor: TopicSubscriber,
    private val channel: Operation,
    private val dlqOperation: DlqOperation,
) : MessageHandler {
    override fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        return executor.subscribeAll(listOf(dlqOperation.operation), timeout, startTime)
            ?: executor.runScenario(runBeforeFixtures = true, timeout = timeout).withDestinations().let {
                // A failed send skips the DLQ wait and is returned as is.
                if (!it.isSuccessful()) return it
                dlqOperation.awaitValidMessage(
                    subscriber = executor,
                    originalResult = it,
                    startTime = startTime,
                    timeoutConfig = timeout,
                    executionMode = executor.executionMode
                )
            }
    }

    companion object {
        fun matches(exchange: OperationExchange, mode: ExecutionMode): Boolean {
            return exchange.operation.action.forExecutionMode(mode) == Action.SEND &&
                exchange.replyOperation == null &&
                exchange.retryOperation == null &&
                exchange.dlqOperation != null
        }
    }
}
