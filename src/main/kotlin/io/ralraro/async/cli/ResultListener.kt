package io.ralraro.async.cli

import io.ralraro.async.consoleLog
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

/**
 * Watches a test run: exitCode() is 0 when every test and container passed, 1 otherwise.
 */
class ResultListener : TestExecutionListener {
    @Volatile
    private var failed = false

    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL) failed = true
        // The launcher prints nothing itself, so a failure's reason (e.g. a strict-mode example error) is shown here.
        testExecutionResult.throwable.ifPresent { consoleLog("${testIdentifier.displayName} failed: ${it.message}") }
    }

    fun exitCode(): Int = if (failed) 1 else 0
}
