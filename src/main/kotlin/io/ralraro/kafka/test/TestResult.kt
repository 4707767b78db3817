package io.ralraro.kafka.test

/**
 * The outcome of one contract test, named after its request topic.
 */
interface TestResult {
    val requestTopic: String
    val duration: Duration

    fun ran(): Boolean
    fun success(): Boolean
    fun failed(): Boolean
    fun skipped(): Boolean
    fun errored(): Boolean = false
    fun testName(): String = nameFromTopic(requestTopic)
}
