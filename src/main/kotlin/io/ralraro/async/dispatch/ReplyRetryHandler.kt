/*
 * Sends the primary message, then waits for a reply and for retry messages at the same time, and
 * merges all three outcomes into one AsyncResult. The retry topic is subscribed before the
 * scenario runs, and an unsuccessful primary result is returned straight away. Two IO coroutines
 * share the correlation id and a wait budget taken from the retry strategy. Each writes its
 * outcome into an atomic holder, and process reads the holders once the reply wait has finished.
 * The reply wait decides when processing ends, and a retry loop that is still running is
 * cancelled.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.core.Result
import io.ralraro.core.value.Value
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class ReplyRetryHandler(
    private val subscriber: TopicSubscriber,
    private val sendTopic: Operation,
    private val retryConfig: RetryOperation,
    private val replyTopic: Operation,
) : MessageHandler {

    override fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult {
        val subscriptionResult =
            subscriber.subscribeAll(operations = listOf(retryConfig.operation), timeout, startTime)
        // A non-null result from subscribeAll is returned as the final answer, so nothing is sent
        // in that case.
        if (subscriptionResult != null) return subscriptionResult

        val primaryResult = subscriber.runScenario(timeout, true).withDestinations()
        // Neither topic is waited on when the primary result is unsuccessful; that result is
        // returned unchanged.
        if (!primaryResult.isSuccessful()) return primaryResult

        // The correlation id may be null; it is passed as-is to both the retry wait and the reply
        // wait.
        val correlationId = subscriber.getCorrelationId(primaryResult, sendTopic)

        // Counts only retry messages that pass validation, so maxAttempts bounds valid retries and
        // an invalid message does not use up an attempt.
        val retryCount = AtomicInteger(0)
        // Tracks the most recent message successfully validated on the retry topic.
        // null means "no successful retry message seen yet".
        val retryOutcome = AtomicReference<MessageResult?>(null)
        // Holds the reply outcome, whether valid or not, or a built failure when the reply wait
        // throws.
        val replyOutcome = AtomicReference<MessageResult?>(null)
        // One budget serves both waits: the retry loop stops once this many milliseconds have
        // passed since it began, and the reply wait uses it as its whole message timeout.
        val totalWaitMillis = retryConfig.strategy.totalDelay(retryConfig.maxAttempts)

        // The waits block their threads, so each runs on its own IO thread; the retry loop is
        // interruptible, so cancel() ends its wait.
        return runBlocking {
            val retryJob = launch(Dispatchers.IO) {
                runInterruptible { runRetries(correlationId, timeout, startTime, totalWaitMillis, retryCount, retryOutcome) }
            }

            val replyJob = launch(Dispatchers.IO) {
                awaitReply(correlationId, timeout, startTime, totalWaitMillis, replyOutcome)
            }

            replyJob.join()                         // as soon as this settles, we have our answer
            // A retry loop that is still running is cancelled, and runInterruptible turns that
            // into an interrupt of its blocking wait; a finished loop is joined.
            if (retryJob.isActive) retryJob.cancel() else retryJob.join()

            // retryOutcome holds the last valid retry message, or null if none arrived before the
            // loop stopped.
            buildResult(primaryResult, retryOutcome.get(), replyOutcome.get(), startTime)
        }
    }

    /**
     * Waits on the retry topic repeatedly until maxAttempts valid messages arrive, the budget runs
     * out, a wait returns no message, or a wait throws.
     */
    private fun runRetries(
        correlationId: Value?,
        timeout: TimeoutConfig,
        startTime: Instant,
        totalWaitMillis: Long,
        retryCount: AtomicInteger,
        retryOutcome: AtomicReference<MessageResult?>,
    ) {
        // Elapsed time is measured from here, not from startTime, so time spent subscribing and
        // sending does not shrink the retry budget.
        val retryProcessingStartTime = Instant.now()
        if (subscriber.verbose) {
            consoleLogWithTag(
                "Processing retry messages on '${retryConfig.operation.channelAddress}' in background " +
                        "with ${retryConfig.strategy.strategyType.value} strategy (max ${retryConfig.maxAttempts} attempts, " +
                        "total wait time: ${totalWaitMillis / 1000.0}s).",
                subscriber.executionMode,
            )
        }

        while (retryCount.get() < retryConfig.maxAttempts) {
            val elapsed: Long = Instant.now().millis - retryProcessingStartTime.millis
            if (elapsed >= totalWaitMillis) {
                if (subscriber.verbose) consoleLogWithTag(
                    "Retry timeout reached after ${elapsed / 1000.0}s",
                    subscriber.executionMode
                )
                break
            }

            // Each wait gets only the time left: with totalWaitMillis 10000 and 3500 ms elapsed,
            // remainingTime is 6500.
            val remainingTime: Long = totalWaitMillis - elapsed
            try {
                val retryResult: AsyncResult = subscriber.awaitResponse(
                    retryConfig.operation,
                    correlationId,
                    timeout.copy(messageWaitTimeout = remainingTime),
                    startTime,
                    runBeforeFixtures = false,
                )

                // A valid message is counted and kept as the latest. A message that fails
                // validation is only logged, and the loop waits again without counting it, so a
                // run of invalid messages is limited only by the time budget. No message at all
                // ends the loop.
                when {
                    retryResult.isSuccessful() -> {
                        val count = retryCount.incrementAndGet()
                        retryOutcome.set(retryResult.actualMessageResult)
                        if (subscriber.verbose) consoleLogWithTag(
                            "Received retry message #$count on topic '${retryConfig.operation.channelAddress}'",
                            subscriber.executionMode,
                        )
                    }

                    retryResult.actualMessageResult?.message != null -> {
                        if (subscriber.verbose) consoleLogWithTag(
                            "Received retry message but validation failed: ${retryResult.readReportString()}",
                            subscriber.executionMode
                        )
                    }

                    else -> break
                }
            } catch (e: Exception) {
                // Any exception ends the loop; cancellation exceptions are simply not logged.
                if (subscriber.verbose && e !is CancellationException) {
                    consoleLogWithTag(
                        "No more retry messages received: ${e.message}",
                        subscriber.executionMode,
                    )
                }
                break
            }
        }

        if (subscriber.verbose) consoleLogWithTag("Finished processing retry messages.", subscriber.executionMode)
    }

    /**
     * Makes a single wait on the reply topic, with the full budget as its message timeout, and
     * records an outcome on both the normal and the exception path.
     */
    private fun awaitReply(
        correlationId: Value?,
        timeout: TimeoutConfig,
        startTime: Instant,
        timeoutMillis: Long,
        replyOutcome: AtomicReference<MessageResult?>,
    ) {
        if (subscriber.verbose) {
            consoleLogWithTag(
                "Waiting for reply message on '${replyTopic.channelAddress}' " +
                        "(max wait time: ${timeoutMillis / 1000.0}s).",
                subscriber.executionMode,
            )
        }

        try {
            val replyResult: AsyncResult = subscriber.awaitResponse(
                replyTopic,
                correlationId,
                timeout.copy(messageWaitTimeout = timeoutMillis),
                startTime,
                runBeforeFixtures = false,
            )
            // The outcome is stored before validity is checked, so an invalid reply still reaches
            // the final result; the branches below only log.
            replyOutcome.set(replyResult.actualMessageResult)

            when {
                replyResult.isSuccessful() -> {
                    if (subscriber.verbose) consoleLogWithTag(
                        "Successfully received valid reply message on topic '${replyTopic.channelAddress}'",
                        subscriber.executionMode,
                    )
                }

                else -> {
                    if (subscriber.verbose) consoleLogWithTag(
                        "Received reply message but validation failed: ${replyResult.readReportString()}",
                        subscriber.executionMode,
                    )
                }
            }
        } catch (e: Exception) {
            val timeoutSeconds = timeoutMillis / 1000.0
            if (subscriber.verbose) consoleLogWithTag(
                "Failed to receive reply message within ${timeoutSeconds}s: ${e.message}", subscriber.executionMode
            )

            // With no message received, a failure holding the exception text and the reply topic's
            // protocol becomes the reply outcome.
            replyOutcome.set(
                MessageResult.create(
                    message = null,
                    result = Result.Failure(
                        "No valid reply message received after ${timeoutSeconds}s on topic '${replyTopic.channelAddress}' " +
                                "even after max retry attempts exhausted. Error: ${e.message}"
                    ),
                    protocol = subscriber.getProtocol(replyTopic, timeout),
                )
            )
        }
    }

    /**
     * Combines the primary message result with the final reply and retry outcomes. Duration runs
     * from startTime, so it covers subscribing, sending and both waits.
     */
    private fun buildResult(
        primaryResult: AsyncResult,
        finalRetryResult: MessageResult?,
        finalReplyResult: MessageResult?,
        startTime: Instant,
    ): AsyncResult = AsyncResult(
        actualMessageResult = primaryResult.actualMessageResult,
        actualReplyMessageResult = finalReplyResult,
        actualRetryMessageResult = finalRetryResult,
        operationExchange = subscriber.scenario,
        duration = Instant.now().millis - startTime.millis,
    )

    companion object {
        // Chooses this handler when the action resolves to SEND in the given mode, both reply and
        // retry operations are set, and no DLQ operation is set.
        fun isRetryWithReply(
            operationExchange: OperationExchange,
            executionMode: ExecutionMode
        ): Boolean {
            with(operationExchange) {
                return operation.action.forExecutionMode(executionMode) == Action.SEND
                        && replyOperation != null && retryOperation != null && dlqOperation == null
            }
        }
    }
}
