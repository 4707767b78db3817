/*
 * Waits on a dead-letter topic for a message tied to an earlier result, and compares a DLQ
 * definition with another version of the same exchange for backward compatibility.
 * awaitValidMessage derives a correlation id, starts a background thread that logs progress every
 * second, then blocks on the subscriber with the message timeout set to the configured wait. The
 * logging thread is interrupted whether the wait returns or throws. In both cases the original
 * message result is kept and the DLQ outcome is attached beside it, with duration measured from
 * the caller's start time. checkBackwardCompatibility collects every failure instead of stopping
 * at the first.
 */
package io.ralraro.async.core.messaging.exchange.dlq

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

data class DlqOperation(
    val operation: Operation,
    val waitTimeInSeconds: Int
) {
    /**
     * Exceptions from the subscriber are not rethrown. They become a Failure DLQ result whose
     * message names the wait time, the topic and the exception message.
     */
    fun awaitValidMessage(
        subscriber: TopicSubscriber,
        originalResult: AsyncResult,
        startTime: Instant,
        timeoutConfig: TimeoutConfig,
        executionMode: ExecutionMode
    ): AsyncResult {
        val correlationId = subscriber.getCorrelationId(originalResult, operation)
        val sleepStartInstant = Instant.now()
        // Multiplying by a Long literal makes the product a Long, so 30 becomes 30000 without Int
        // overflow.
        val waitTimeMillis = waitTimeInSeconds * 1000L
        // The logger starts before the blocking wait so progress shows during it, and every exit
        // path below must interrupt it.
        val pollThread = startWaitThread(waitTimeMillis, sleepStartInstant, executionMode)

        return try {
            // Only the message wait timeout is replaced, so the caller's other timeout settings
            // still apply.
            val dlqTimeoutConfig = timeoutConfig.copy(messageWaitTimeout = waitTimeMillis)
            val dlqResult = subscriber.awaitResponse(operation, correlationId, dlqTimeoutConfig, startTime, false)
            // Logging stops as soon as a response arrives, even if the wait time has not run out.
            pollThread.interrupt()

            // A DLQ message that arrives but fails validation is still attached; only the log line
            // differs.
            if (dlqResult.isSuccessful()) {
                consoleLogWithTag("Successfully received valid DLQ message on topic '${operation.channelAddress}'", executionMode)
            } else {
                consoleLogWithTag("Received DLQ message but validation failed: ${dlqResult.readReportString()}", executionMode)
            }

            AsyncResult(
                actualMessageResult = originalResult.actualMessageResult,
                actualDlqMessageResult = dlqResult.actualMessageResult,
                operationExchange = subscriber.scenario,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // Without this the logger would keep printing until its own timeout after a failed
            // wait.
            pollThread.interrupt()
            consoleLogWithTag("Failed to receive valid DLQ message within ${waitTimeInSeconds}s: ${e.message}", executionMode)

            AsyncResult(
                actualMessageResult = originalResult.actualMessageResult,
                actualDlqMessageResult = MessageResult.create(
                    null,
                    Result.Failure("Failed to receive valid DLQ message after waiting ${waitTimeInSeconds}s on topic '${operation.channelAddress}'. Error: ${e.message}"),
                    subscriber.getProtocol(operation, timeoutConfig)
                ),
                operationExchange = subscriber.scenario,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * A missing DLQ on the other side yields one failure and skips every other check. Otherwise an
     * address change and each message-pattern mismatch are added separately.
     */
    fun checkBackwardCompatibility(
        otherOperation: OperationExchange,
        thisResolver: Resolver,
        otherResolver: Resolver
    ): List<Result> {
        val results = mutableListOf<Result>()

        when (otherOperation.dlqOperation) {
            null -> results.add(
                Result.Failure(
                    "Removing the DLQ operation from '${operation.name}' is not backwards compatible",
                    location = "operations.${otherOperation.operation.name}.x-ralraro-dlq"
                )
            )
            else -> {
                if (this.operation.channelAddress != otherOperation.dlqOperation.operation.channelAddress) {
                    results.add(
                        Result.Failure(
                            "Changing the DLQ topic address from '${this.operation.channelAddress}' to '${otherOperation.dlqOperation.operation.channelAddress}' is not backwards compatible",
                            location = "operations.${otherOperation.dlqOperation.operation.name}.x-ralraro-dlq.channel.${otherOperation.dlqOperation.operation.channel.name}.address"
                        )
                    )
                }

                // Pattern mismatches are appended even when the address check has already failed.
                results.addAll(
                    this.operation.messagePattern.matchAgainstMessage(
                        otherOperation.dlqOperation.operation.messagePattern,
                        path = "operations.${otherOperation.dlqOperation.operation.name}.x-ralraro-dlq.messages",
                        thisResolver = thisResolver,
                        otherResolver = otherResolver,
                        action = operation.action
                    ),
                )
            }
        }

        return results.toList()
    }

    // Logs the elapsed wait time every second until the timeout passes or the thread is interrupted.
    private fun startWaitThread(timeoutMillis: Long, startTime: Instant, mode: ExecutionMode): Thread {
        return Thread {
            try {
                val totalSeconds = toSeconds(timeoutMillis)
                consoleLogWithTag("Waiting for DLQ message on '${operation.channelAddress}' (wait time: ${totalSeconds}s).", mode)
                var elapsedMillis = 0L
                // Elapsed time is read from the clock, not summed from sleeps, so the loop ends on
                // real time. For a 3000 ms timeout it logs roughly 1.0s, 2.0s and 3.0s. An
                // interrupt during sleep throws and ends the thread silently.
                while (elapsedMillis < timeoutMillis && !Thread.currentThread().isInterrupted) {
                    Thread.sleep(1000L)
                    elapsedMillis = Instant.now().millis - startTime.millis
                    consoleLogWithTag("Waiting for DLQ message: ${String.format("%.1f", toSeconds(elapsedMillis))}s / ${String.format("%.1f", totalSeconds)}s elapsed", mode)
                }
            } catch (_: InterruptedException) {
            }
        }.apply {
            start()
        }
    }

    /**
     * Returns a Double so the log can show tenths; for example, 2500 gives 2.5.
     */
    private fun toSeconds(millis: Long) = millis / 1000.0
}
