/*
 * Retry strategy whose delay grows by a fixed increment per attempt, with an optional cap, and is
 * returned in milliseconds.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.min

data class LinearBackoffRetryStrategy(
    @param:JsonProperty("initialDelaySeconds")
    @field:JsonProperty("initialDelaySeconds")
    val initialDelaySeconds: Int,
    @param:JsonProperty("incrementSeconds")
    @field:JsonProperty("incrementSeconds")
    val incrementSeconds: Int,
    @param:JsonProperty("maxDelaySeconds")
    @field:JsonProperty("maxDelaySeconds")
    val maxDelaySeconds: Int? = null,
) : RetryStrategy {

    override val strategyType: RetryStrategyType
        get() = RetryStrategyType.LINEAR

    override fun delayFor(attempt: Int): Long {
        // Attempt 1 gives the initial delay. With initial 2, increment 3 and attempt 4, the delay
        // is 2 + 9 = 11 s, and a maxDelaySeconds of 10 makes the result 10000 ms.
        val delay = initialDelaySeconds + (incrementSeconds * (attempt - 1))
        return min(
            delay.toLong(),
            maxDelaySeconds?.toLong() ?: Long.MAX_VALUE
        ) * 1000L
    }
}
