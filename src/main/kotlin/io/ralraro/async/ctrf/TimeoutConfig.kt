/*
 * Holds two timeout values that default to JVM system properties.
 */
package io.ralraro.async.ctrf

import io.ralraro.async.constants.RALRARO_ASYNC_REPLY_TIMEOUT
import io.ralraro.async.constants.RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY

/**
 * An absent or non-numeric property makes toLong throw inside runCatching, so that timeout falls
 * back to 0.
 */
data class TimeoutConfig(
    val messageWaitTimeout: Long = runCatching { System.getProperty(RALRARO_ASYNC_REPLY_TIMEOUT).toLong() }.getOrDefault(0L),
    val timeToWaitForSubscriberToBeReady: Long = runCatching { System.getProperty(RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY).toLong() }
        .getOrDefault(0L)
)
