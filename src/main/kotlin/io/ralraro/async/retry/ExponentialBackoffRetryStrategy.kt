package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonProperty
import kotlin.math.min
import kotlin.math.pow

data class ExponentialBackoffRetryStrategy(
    @param:JsonProperty("initialDelaySeconds")
    @field:JsonProperty("initialDelaySeconds")
    val initialDelaySeconds: Int,
    @param:JsonProperty("multiplier")
    @field:JsonProperty("multiplier")
    val multiplier: Int,
    @param:JsonProperty("maxDelaySeconds")
    @field:JsonProperty("maxDelaySeconds")
    val maxDelaySeconds: Int? = null,
) : RetryStrategy {

    override val strategyType: RetryStrategyType
        get() = RetryStrategyType.EXPONENTIAL

    /**
     * Attempt 1 waits initialDelaySeconds; e.g. initial 2, multiplier 3, attempt 3 gives 18 s. A
     * null maxDelaySeconds means no cap below the largest delay that fits in milliseconds. Result
     * is in milliseconds.
     */
    override fun delayFor(attempt: Int): Long {
        val delay =
            (initialDelaySeconds * multiplier.toDouble().pow(attempt - 1)).toLong()
        return min(
            delay,
            maxDelaySeconds?.toLong() ?: (Long.MAX_VALUE / 1000L)
        ) * 1000L
    }
}
