/*
 * A contract test that was not run, with its topics and an optional Result.
 */
package io.ralraro.kafka.test

import io.ralraro.core.Result

/**
 * The test was not run; result says why.
 */
data class TestSkippedResult(
    override val requestTopic: String,
    val replyTopic: String,
    val result: Result? = null
) : TestResult {
    /**
     * Zero, so skipped tests add nothing to the summed suite time.
     */
    override val duration = Duration(0)

    override fun ran(): Boolean = false
    override fun success(): Boolean = false
    override fun failed(): Boolean = false
    override fun skipped(): Boolean = true
}
