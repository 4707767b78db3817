/*
 * Records one test run, with its specification, test name, duration and result, so that the report
 * writers can group runs by specificationName and count them through hasFailed.
 */
package io.ralraro.async.core.coverage.report

import io.ralraro.async.core.executor.AsyncResult
import io.ralraro.async.coverage.model.Duration
import io.ralraro.async.core.executor.TestExecutor

data class TestExecutionMetadata(
    val specificationName: String,
    val testName: String,
    val duration: Duration,
    val asyncResult: AsyncResult
) {
    companion object {
        /**
         * Only the spec file's name is kept, without its directory, so same-named specs in
         * different folders share one report group.
         */
        fun create(executor: TestExecutor, asyncResult: AsyncResult, duration: Duration): TestExecutionMetadata {
            return TestExecutionMetadata(
                specificationName = executor.topicConfig.specFile.name,
                testName = executor.operationExchange.name(),
                duration = duration,
                asyncResult = asyncResult
            )
        }
    }

    /**
     * The run counts as failed if either the sent message or the reply did not match.
     */
    fun hasFailed(): Boolean {
        return !this.asyncResult.isSuccess()
    }
}
