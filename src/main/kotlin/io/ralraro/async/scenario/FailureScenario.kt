/*
 * Wraps a broken example as a scenario whose test list holds one anonymous test; running that test
 * returns a failed result built from the constructor's specification name, example name and
 * message.
 */
package io.ralraro.async.scenario

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.ContractTestBreakdown
import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.models.Duration
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.kafka.test.Store

/**
 * Always yields exactly one failing test that carries errorMessage, so a broken example appears in
 * results without stopping other scenarios.
 */
class FailureScenario(
    val specificationName: String,
    val exampleName: String,
    val errorMessage: String
) : AsyncScenario() {
    /**
     * The store argument is never read, so this works even when it is null.
     */
    override fun generateTests(store: Store?): List<AsyncContractTest> {
        val test = object : AsyncContractTest {
            override val testName: String
                get() = exampleName

            // testExecutor is never used, so building the result has no side effects.
            override fun execute(testExecutor: AsyncTestExecutor): ContractTestResult {
                return ContractTestResult(
                    specificationName,
                    false,
                    ContractTestBreakdown(specificationName, exampleName),
                    Duration(0, 0),
                    errorMessage
                )
            }
        }

        return listOf(test)
    }
}
