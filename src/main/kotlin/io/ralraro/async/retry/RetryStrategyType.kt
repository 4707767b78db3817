/*
 * Names the three strategy kinds; value is the lowercase text shown in log lines.
 */
package io.ralraro.async.retry

enum class RetryStrategyType(val value: String) {
    EXPONENTIAL("exponential"),
    LINEAR("linear"),
    FIXED("fixed")
}
