package io.ralraro.async.test

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.ContractTestResult

/**
 * One generated contract test, run against an executor.
 */
interface AsyncContractTest {
    val testName: String

    fun execute(testExecutor: AsyncTestExecutor): ContractTestResult
}
