/*
 * Retry strategy that gives the same delay, in milliseconds, for every attempt.
 */
package io.ralraro.async.retry

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedDelayRetryStrategy(
    @param:JsonProperty("delaySeconds")
    @field:JsonProperty("delaySeconds")
    val delaySeconds: Int,
) : RetryStrategy {

    override val strategyType: RetryStrategyType
        get() = RetryStrategyType.FIXED


    /**
     * The attempt is ignored, so delaySeconds 5 gives 5000 each time.
     */
    override fun delayFor(attempt: Int): Long = delaySeconds * 1000L
}
