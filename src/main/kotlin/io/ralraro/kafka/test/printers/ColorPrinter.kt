/*
 * Prints JUnit results to the console in ANSI colours through Jansi, as an ExecutionPrinter. Each
 * finished test gets one line coloured by its status, and the run ends with one summary line
 * coloured by its worst outcome.
 */
package io.ralraro.kafka.test.printers

import org.fusesource.jansi.Ansi
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestIdentifier

class ColorPrinter: ExecutionPrinter {
    override fun printFinalSummary(testSummary: TestSummary) {
        val partialSuccesses = testSummary.partialSuccesses
        val aborted = testSummary.aborted

        // Aborted or failed tests outrank partial successes for the colour.
        val color = when {
            aborted > 0 || testSummary.failure > 0 -> Ansi.ansi().fgBrightRed()
            partialSuccesses > 0 -> Ansi.ansi().fgYellow()
            else -> Ansi.ansi().fgGreen()

        }

        println(color.a(testSummary.message).reset())
    }

    override fun printTestSummary(testIdentifier: TestIdentifier?, testExecutionResult: TestExecutionResult?) {
        // A null result, or any status not listed, leaves the text uncoloured.
        val color = when (testExecutionResult?.status) {
            TestExecutionResult.Status.FAILED -> Ansi.ansi().fgBrightRed()
            TestExecutionResult.Status.ABORTED -> Ansi.ansi().fgYellow()
            TestExecutionResult.Status.SUCCESSFUL -> Ansi.ansi().fgGreen()
            else -> Ansi.ansi()

        }

        // reset() ends the colour so that it does not carry into later console output.
        println(color.a(testStatusMessage(testIdentifier, testExecutionResult)).reset())
    }

    /**
     * The failure title is printed without colour.
     */
    override fun printFailureTitle(failures: String) {
        println(failures)
    }
}
