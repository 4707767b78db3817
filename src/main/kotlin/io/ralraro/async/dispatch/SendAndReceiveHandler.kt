/*
 * Sends the scenario message and then waits for its correlated reply on a separate channel.
 * process runs the scenario, takes a correlation value from the send result for the outgoing
 * channel, and waits on the reply channel using that value. The returned AsyncResult holds both
 * the sent and the reply message results. matches accepts send exchanges with a reply operation
 * and no retry or DLQ operation.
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

internal class SendAndReceiveHandler(
    private val executor: TopicSubscriber,
    private val channel: Operation,
    private val replyChannel: Operation,
) : MessageHandler {
    override fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        // Send/publish and wait for reply, returning send result + reply result
        val result = executor.runScenario(runBeforeFixtures = true, timeout = timeout).withDestinations()
        // A failed send is returned immediately, so no reply wait happens.
        if (!result.isSuccessful()) return result
        val correlationValue = executor.getCorrelationId(result, channel)
        val replyResult = executor.awaitResponse(replyChannel, correlationValue, timeout, startTime, runBeforeFixtures = false)
        // Only the reply's actualMessageResult is kept, and duration counts from startTime through
        // the end of the reply wait.
        return AsyncResult(
            actualMessageResult = result.actualMessageResult,
            actualReplyMessageResult = replyResult.actualMessageResult,
            operationExchange = executor.scenario,
            duration = Instant.now().millis - startTime.millis
        )
    }

    companion object {
        fun matches(exchange: OperationExchange, mode: ExecutionMode): Boolean {
            return exchange.operation.action.forExecutionMode(mode) == Action.SEND &&
                exchange.replyOperation != null &&
                exchange.retryOperation == null &&
                exchange.dlqOperation == null
        }
    }
}
