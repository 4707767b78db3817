package io.ralraro.async.core.impl.reporting.metadata

import io.ralraro.async.core.impl.execution.AsyncResult
import io.ralraro.async.core.impl.execution.AsyncTestExecutor
import io.ralraro.async.coverage.model.Duration

/**
 * Records one test run for reporting: the spec file name, the exchange name as test name, the
 * duration and the result.
 */
data class TestExecutionMetadata(
    val specificationName: String,
    val testName: String,
    val duration: Duration,
    val asyncResult: AsyncResult
) {
    companion object {
        fun create(asyncTestExecutor: AsyncTestExecutor, asyncResult: AsyncResult, duration: Duration): TestExecutionMetadata {
            val specificationName = asyncTestExecutor.contractSpec.specFile.name
            return TestExecutionMetadata(
                specificationName = specificationName,
                testName = asyncTestExecutor.operationExchange.name(),
                duration = duration,
                asyncResult = asyncResult.resolveMessages()
            )
        }
    }

    fun isFailure(): Boolean {
        return !asyncResult.isSuccess()
    }
}
