/*
 * Receives JUnit Platform callbacks while the launcher runs. executionFinished updates the
 * counters and the list of unsuccessful tests, and testPlanExecutionFinished prints that list and
 * the totals through the ExecutionPrinter. exitProcess derives the exit code from the same
 * counters, so it gives final figures only when called after the launcher has finished executing.
 */
package io.ralraro.kafka.test.junit

import io.ralraro.kafka.test.printers.ColorPrinter
import io.ralraro.kafka.test.printers.ExecutionPrinter
import io.ralraro.kafka.test.printers.TestSummary
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier
import org.junit.platform.launcher.TestPlan

/**
 * Counts and prints the test outcomes, and ends the process with exit code 0 only when tests ran
 * and none failed or was aborted.
 */
class TestExecutionListener(private val printer: ExecutionPrinter = ColorPrinter()) :
    org.junit.platform.launcher.TestExecutionListener {
    private var success = 0
    private var aborted = 0
    private var failure = 0
    private val unsuccessfulTests = mutableListOf<String>()

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        // Containers count only when they fail, e.g. when the test factory itself throws.
        if (!testIdentifier.isTest && testExecutionResult.status != TestExecutionResult.Status.FAILED) return

        // The three branches cover every status value, so each counted outcome increments exactly
        // one counter.
        when (testExecutionResult.status) {
            TestExecutionResult.Status.SUCCESSFUL -> success++
            TestExecutionResult.Status.ABORTED -> aborted++
            TestExecutionResult.Status.FAILED -> failure++
        }
        if (testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL)
            // Each entry is the display name, a space and the status, e.g. "orders FAILED".
            unsuccessfulTests.add("${testIdentifier.displayName} ${testExecutionResult.status}")

        printer.printTestSummary(testIdentifier, testExecutionResult)
    }

    override fun testPlanExecutionFinished(testPlan: TestPlan) {
        if (unsuccessfulTests.isNotEmpty())
            printer.printFailureTitle("Unsuccessful tests:\n" + unsuccessfulTests.joinToString("\n"))
        // The second TestSummary argument is always 0 here.
        printer.printFinalSummary(TestSummary(success, 0, aborted, failure))
    }

    /**
     * Exit code 0 requires at least one counted outcome and none aborted or failed. For example,
     * no outcomes gives 1, and 3 successful with 1 aborted also gives 1.
     */
    fun exitProcess(): Nothing =
        kotlin.system.exitProcess(if (success + aborted + failure > 0 && aborted + failure == 0) 0 else 1)
}
