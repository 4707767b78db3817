package io.ralraro.kafka.test.printers

import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

/**
 * Prints the progress and summary of a test run.
 */
interface ExecutionPrinter {
    fun printFinalSummary(testSummary: TestSummary)
    fun printTestSummary(testIdentifier: TestIdentifier?, testExecutionResult: TestExecutionResult?)
    fun printFailureTitle(failures: String)
}

/**
 * The test's name and status, followed by the reason when it did not succeed.
 */
fun testStatusMessage(testIdentifier: TestIdentifier?, testExecutionResult: TestExecutionResult?): String =
    "${testIdentifier?.displayName} ${testExecutionResult?.status}" +
        testExecutionResult?.throwable?.orElse(null)?.message?.let { "\n$it" }.orEmpty()
