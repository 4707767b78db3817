/*
 * Waits for a retry reply after an initial reply has failed, and checks whether a changed retry
 * definition stays backwards compatible. awaitRetryReply takes a correlation id from the initial
 * result and starts a background thread that logs progress once per second. It then blocks on the
 * subscriber for up to the strategy's summed delay, interrupts that thread, and pairs the initial
 * message result with the retry message result in a new AsyncResult. An exception during the wait
 * does not propagate; it becomes a failed MessageResult. checkBackwardsCompatibility is separate
 * from the waiting path and collects every failure it finds.
 */
package io.ralraro.async.retry

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import org.joda.time.Instant

/**
 * maxAttempts and strategy decide how long awaitRetryReply waits, through
 * strategy.totalDelay(maxAttempts).
 */
data class RetryOperation(val operation: Operation, val maxAttempts: Int, val strategy: RetryStrategy) {
    fun awaitRetryReply(
        subscriber: TopicSubscriber,
        initialResult: AsyncResult,
        startTime: Instant,
        timeoutConfig: TimeoutConfig,
        executionMode: ExecutionMode
    ): AsyncResult {
        val correlationId =
            subscriber.getCorrelationId(initialResult, operation)
        val retryStartTime = Instant.now()
        // If delayFor returns 2000 for every attempt and maxAttempts is 3, the wait is 6000 ms.
        val totalRetryTimeoutMillis = strategy.totalDelay(maxAttempts)

        // The progress thread logs until the wait below returns or fails, then it is interrupted
        val progressThread = startWaitingThread(totalRetryTimeoutMillis, retryStartTime, executionMode)

        return try {
            // Only messageWaitTimeout is replaced; the other timeout settings are kept. The
            // original startTime, not retryStartTime, is passed on.
            val retryResult = subscriber.awaitResponse(
                operation,
                correlationId,
                timeoutConfig.copy(messageWaitTimeout = totalRetryTimeoutMillis),
                startTime,
                runBeforeFixtures = false
            )
            // Interrupted right after the wait returns, so progress lines stop before the outcome
            // is logged.
            progressThread.interrupt()

            // Both branches build the same AsyncResult and differ only in the log line, so the
            // caller learns the validation outcome from retryResult.actualMessageResult.
            if (retryResult.isSuccessful()) {
                consoleLogWithTag(
                    "Successfully received valid retry message on topic '${operation.channelAddress}'",
                    executionMode
                )
                // Duration is measured from the caller's startTime, so it includes the initial
                // wait as well as the retry wait.
                AsyncResult(
                    initialResult.actualMessageResult,
                    null,
                    retryResult.actualMessageResult,
                    operationExchange = subscriber.scenario,
                    duration = Instant.now().millis - startTime.millis
                )
            } else {
                consoleLogWithTag(
                    "Received retry message but validation failed: ${retryResult.readReportString()}",
                    executionMode
                )
                AsyncResult(
                    initialResult.actualMessageResult,
                    null,
                    retryResult.actualMessageResult,
                    operationExchange = subscriber.scenario,
                    duration = Instant.now().millis - startTime.millis
                )
            }
        } catch (retryException: Exception) {
            // The progress thread is interrupted on the failure path too; otherwise it would keep
            // logging until its own timeout ran out.
            progressThread.interrupt()
            // 6000 ms is reported as 6.0.
            val retryTimeoutSeconds = totalRetryTimeoutMillis.toSeconds()
            consoleLogWithTag(
                "Failed to receive valid retry message within ${retryTimeoutSeconds}s: ${retryException.message}",
                executionMode
            )
            // Any exception from the wait is turned into a failed retry message result, and the
            // initial message result is kept.
            AsyncResult(
                initialResult.actualMessageResult,
                null,
                MessageResult.create(
                    null,
                    Result.Failure("Failed to receive valid retry message after waiting ${retryTimeoutSeconds}s on topic '${operation.channelAddress}'. Error: ${retryException.message}"),
                    subscriber.getProtocol(operation, timeoutConfig)
                ),
                operationExchange = subscriber.scenario,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * Every failure is collected rather than stopping at the first. A null retryOperation on
     * otherOperation gives only the removal failure.
     */
    fun checkBackwardsCompatibility(
        otherOperation: OperationExchange,
        thisResolver: Resolver,
        otherResolver: Resolver
    ): List<Result> {
        val results = mutableListOf<Result>()

        if (otherOperation.retryOperation == null) {
            results.add(
                Result.Failure(
                    "Removing the retry operation from '${operation.name}' is not backwards compatible",
                    location = "operations.${otherOperation.operation.name}.x-ralraro-retry"
                )
            )
        } else {
            val otherRetryOp = otherOperation.retryOperation!!
            // The comparison is exact; any difference in the address string is reported.
            if (operation.channelAddress != otherRetryOp.operation.channelAddress) {
                results.add(
                    Result.Failure(
                        "Changing the retry topic address from '${operation.channelAddress}' to '${otherRetryOp.operation.channelAddress}' is not backwards compatible",
                        location = "operations.${otherRetryOp.operation.name}.x-ralraro-retry.channel.${otherRetryOp.operation.channel.name}.address"
                    )
                )
            }
            // Message patterns are compared even when the address check has already failed, each
            // side using its own resolver, so all failures are returned together.
            results.addAll(
                operation.messagePattern.matchAgainstMessage(
                    otherRetryOp.operation.messagePattern,
                    path = "operations.${otherRetryOp.operation.name}.x-ralraro-retry.messages",
                    thisResolver,
                    otherResolver,
                    operation.action
                )
            )
        }

        // An empty list means no incompatibility was found.
        return results.toList()
    }

    /**
     * The thread runs until its timeout or an interrupt, so awaitRetryReply interrupts it on both
     * exit paths.
     */
    private fun startWaitingThread(timeout: Long, startTime: Instant, executionMode: ExecutionMode): Thread {
        val thread = Thread {
            waitForRetryMessage(
                retryOperation = this,
                timeout = timeout,
                executionMode = executionMode,
                startTime = startTime
            )
        }
        thread.start()
        return thread
    }

    /**
     * For example, 1500 ms becomes 1.5.
     */
    private fun Long.toSeconds(): Double {
        return this / 1000.0
    }

    private fun waitForRetryMessage(
        retryOperation: RetryOperation,
        timeout: Long,
        executionMode: ExecutionMode,
        startTime: Instant
    ) {
        try {
            val totalSeconds = timeout.toSeconds()
            consoleLogWithTag(
                "Initial reply failed or timed out. Waiting for retry message on '${retryOperation.operation.channelAddress}' with ${retryOperation.strategy.strategyType.value} strategy (max ${retryOperation.maxAttempts} attempts, total wait time: ${totalSeconds}s).",
                executionMode
            )

            // Logs the elapsed time once per second until the timeout or an interrupt
            var elapsed = 0L
            // An interrupt during sleep throws InterruptedException, which the catch below
            // handles; an interrupt at any other point is seen in this condition at the next
            // check.
            while (elapsed < timeout && !Thread.currentThread().isInterrupted) {
                Thread.sleep(1000)
                // Elapsed time comes from the clock, not a counter, so slow logging cannot drift
                // it. The final line can show slightly more than the total, such as 6.1s / 6.0s.
                elapsed = Instant.now().millis - startTime.millis
                val elapsedSeconds = elapsed.toSeconds()
                consoleLogWithTag(
                    "Waiting for retry message: ${String.format("%.1f", elapsedSeconds)}s / ${String.format("%.1f", totalSeconds)}s elapsed",
                    executionMode
                )
            }
        } catch (_: InterruptedException) {
            // An interrupt is the normal way this thread is stopped, so it ends without logging.
            return
        }
    }
}
