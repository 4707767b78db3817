package io.ralraro.async.api

import io.ralraro.async.coverage.model.TestExecutionMetadata

/**
 * Listener for async test contract test results.
 */
fun interface AsyncTestListener {
    fun onTestResult(metadata: TestExecutionMetadata)
    /**
     * Defaults to a no-op, so implementations only need onTestResult.
     */
    fun onTestSuiteComplete(metadata: List<TestExecutionMetadata>) {}
}
