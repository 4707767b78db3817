/*
 * Sends a scenario message that is expected to be retried and then dead-lettered, and checks
 * whether the dead-letter message arrives relative to the retry outcome. process subscribes to the
 * retry and DLQ operations, runs the scenario, then waits for retry replies and the DLQ message on
 * two IO coroutines at the same time. resolveDeadLetter merges both outcomes with the send result
 * and turns an early DLQ message into a failure. matches selects this handler for send exchanges
 * that carry retry and DLQ operations but no reply.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.core.messaging.exchange.dlq.DlqOperation
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.core.Result
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant

internal class DeadLetterHandler(
    private val executor: TopicSubscriber,
    private val retryConfig: RetryOperation,
    private val deadLetterConfig: DlqOperation,
) : MessageHandler {
    /**
     * A non-null result from subscribeAll is returned as is and nothing is sent. A failed send
     * result is also returned before any waiting starts.
     */
    override fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        return executor
            .subscribeAll(listOf(retryConfig.operation, deadLetterConfig.operation), timeout, startTime)
            ?: executor.runScenario(runBeforeFixtures = true, timeout = timeout).withDestinations().let {
                if (!it.isSuccessful()) return it

                // The two coroutines write their results here, and the values are read only after
                // both jobs are joined.
                val retryResult = AtomicReference<AsyncResult?>(null)
                val dlqResult = AtomicReference<AsyncResult?>(null)
                val retriesCompleted = AtomicBoolean(false)

                // DLQ wait covers the entire retry window plus the DLQ wait time, and is never shorter than the timeout
                val totalRetryTime: Long = retryConfig.strategy
                    .totalDelay(retryConfig.maxAttempts)
                val dlqWaitMillis = deadLetterConfig.waitTimeInSeconds * 1000L
                // For example, a retry delay total of 6000 ms plus a 10 s DLQ wait gives 16000 ms.
                // With a 20000 ms message timeout, the larger value, 20000, is used.
                val maxDlqWaitMillis = maxOf(timeout.messageWaitTimeout, totalRetryTime + dlqWaitMillis)
                // Integer division drops the remainder, so 16500 ms becomes 16 seconds.
                val maxDlqWaitSeconds = (maxDlqWaitMillis / 1000).toInt()

                // Both waits run concurrently (each blocks its own IO thread), so a DLQ message
                // arriving during the retry phase is still seen. The caller blocks until both finish.
                runBlocking {
                    val retryJob = launch(Dispatchers.IO) {
                        retryResult.set(retryConfig.awaitRetryReply(executor, it, startTime, timeout, executor.executionMode))
                        retriesCompleted.set(true)
                    }

                    val dlqJob = launch(Dispatchers.IO) {
                        // A new DlqOperation carries the widened wait in place of the configured
                        // waitTimeInSeconds.
                        val dlqAdjusted = DlqOperation(deadLetterConfig.operation, maxDlqWaitSeconds)
                        dlqResult.set(
                            dlqAdjusted.awaitValidMessage(
                                executor,
                                it,
                                startTime,
                                timeout,
                                executor.executionMode
                            )
                        )
                    }

                    // Joining both jobs before resolving means both references hold their final
                    // values when they are read.
                    retryJob.join()
                    dlqJob.join()
                    resolveDeadLetter(it, retryResult.get(), dlqResult.get(), retriesCompleted.get(), startTime)
                }
            }
    }

    private fun resolveDeadLetter(
        result: AsyncResult,
        retryResult: AsyncResult?,
        dlqResult: AsyncResult?,
        completed: Boolean,
        startTime: Instant
    ): AsyncResult {
        val retryActual = retryResult?.actualRetryMessageResult
        val dlqActual = dlqResult?.actualDlqMessageResult
        val finalDlqResult = when {
            // A successful DLQ message without a successful retry outcome (retry result missing or
            // failed) counts as premature. The message and protocol are kept, but the result
            // becomes a failure that names the expected retry count.
            dlqActual?.isSuccess() == true && retryActual?.isSuccess() != true -> {
                if (executor.verbose) {
                    consoleLogWithTag("DLQ message received EARLY (retry phase did not complete successfully) - FAILURE", executor.executionMode)
                }
                MessageResult.create(
                    message = dlqActual.message,
                    result = Result.Failure(
                        "DLQ message received prematurely. Expected DLQ only after all ${retryConfig.maxAttempts} retries are exhausted."
                    ),
                    protocol = dlqActual.protocol
                )
            }
            // This branch is reached only when the retry outcome succeeded, so the DLQ message is
            // accepted. Any other case falls to the else branch, which passes dlqActual through
            // unchanged, possibly null.
            dlqActual?.isSuccess() == true -> {
                if (executor.verbose) {
                    consoleLogWithTag("DLQ message received after retry phase completed - SUCCESS", executor.executionMode)
                }
                dlqActual
            }
            else -> dlqActual
        }
        // Duration is measured from the caller's startTime, so it covers subscription, sending and
        // both waits.
        return AsyncResult(
            actualMessageResult = result.actualMessageResult,
            actualDlqMessageResult = finalDlqResult,
            actualRetryMessageResult = retryActual,
            operationExchange = executor.scenario,
            duration = Instant.now().millis - startTime.millis
        )
    }

    companion object {
        /**
         * True only for exchanges whose action under the given mode is SEND and that have retry
         * and DLQ operations and no reply operation.
         */
        fun matches(exchange: OperationExchange, mode: ExecutionMode): Boolean {
            return exchange.operation.action.forExecutionMode(mode) == Action.SEND &&
                exchange.replyOperation == null &&
                exchange.retryOperation != null &&
                exchange.dlqOperation != null
        }
    }
}
