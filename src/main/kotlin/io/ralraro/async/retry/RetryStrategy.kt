/*
 * Jackson chooses the concrete strategy from the "type" property. Each strategy gives a delay for
 * each attempt, and totalDelay adds these delays together.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = ExponentialBackoffRetryStrategy::class, name = "exponential"),
    JsonSubTypes.Type(value = LinearBackoffRetryStrategy::class, name = "linear"),
    JsonSubTypes.Type(value = FixedDelayRetryStrategy::class, name = "fixed")
)
sealed interface RetryStrategy {
    val strategyType: RetryStrategyType

    fun delayFor(attempt: Int): Long

    fun totalDelay(attempts: Int): Long {
        var total = 0L

        // Attempts count from 1, so totalDelay(3) is delayFor(1) + delayFor(2) + delayFor(3). Zero
        // or negative attempts give 0.
        for (attemptNumber in 0 until attempts) total += delayFor(attemptNumber + 1)
        return total
    }
}
