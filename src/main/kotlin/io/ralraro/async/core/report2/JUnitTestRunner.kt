/*
 * Turns test executors into JUnit dynamic tests, logs and times each run, and keeps a record of
 * every run in a shared list. generateHtmlReport later writes JUnit XML, HTML and coverage reports
 * from that list, so it reports only runs recorded before it is called.
 */
package io.ralraro.async.core.report2

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.coverage.report.CoverageReportGenerator
import io.ralraro.async.coverage.model.Duration
import io.ralraro.async.core.coverage.report.HtmlReportWriter
import io.ralraro.async.core.coverage.report.JUnitXmlReportWriter
import io.ralraro.async.core.coverage.report.TestExecutionMetadata
import io.ralraro.async.core.executor.AsyncResult
import io.ralraro.async.core.executor.TestExecutor
import io.ralraro.async.core.report.ReportConstants
import io.ralraro.core.log.logger
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.DynamicTest

class JUnitTestRunner {
    /**
     * Written by runTest and read by the report methods, always while locked on the list itself.
     */
    private val testResults = mutableListOf<TestExecutionMetadata>()
    private val executionMode  = ExecutionMode.TEST

    fun runTests(executors: Sequence<TestExecutor>): Stream<DynamicTest> {
        // The sequence is mapped lazily, so each executor runs only when JUnit executes its
        // dynamic test.
        return executors.mapIndexed { _, executor ->
            DynamicTest.dynamicTest(executor.name) { runTest(executor) }
        }.asStream()
    }
    private fun runTest(executor: TestExecutor) {
        val startTime = System.currentTimeMillis()

        logger.newLine()
        consoleLogWithTag("Starting test >> ${executor.name}\n", executionMode)
        val result: AsyncResult = executor.execute()

        if (!result.isSuccess()) {
            consoleLogWithTag(result.getFailureReport(), executionMode)
        }
        consoleLogWithTag("Result: ${if (result.isSuccess()) "PASSED" else "FAILED"}", executionMode)
        consoleLogWithTag("<< Test finished\n", executionMode)

        // The duration covers from before the start log to after the result logs, so logging time
        // is included.
        val metadata = TestExecutionMetadata.create(executor, result, Duration(startTime, System.currentTimeMillis()))
        synchronized(testResults) {
            testResults.add(metadata)
        }
        // Metadata is stored before this assertion, so failed runs still appear in the reports
        // while the dynamic test fails with the failure report.
        assertThat(result.isSuccess()).withFailMessage(result.getFailureReport()).isTrue()
    }

    fun generateHtmlReport() {
        synchronized(testResults) {
            // The XML goes first because the HTML writer reads it from the returned path.
            val xmlPath = writeJUnitXmlReport()
            consoleLogWithTag("Generating HTML Report...", executionMode)
            HtmlReportWriter(apiCoverageXmlPath = xmlPath, outputDir = ReportConstants.reportDirectory).writeReport("index")
            CoverageReportGenerator(testResults).generateReport()
        }
    }

    private fun writeJUnitXmlReport(): String {
        val reportPath = ReportConstants.reportDirectory + "/" + "TEST-junit-jupiter.xml"
        consoleLogWithTag("Generating JUnitXml report...", executionMode)
        val xml = JUnitXmlReportWriter(testResults).toXml()

        consoleLogWithTag("Saving JUnitXml report at $reportPath...", executionMode)
        File(reportPath).also {
            // Creates the report directory if it is missing, so writeText can create the file.
            it.parentFile.mkdirs()
            it.writeText(xml)
        }
        return reportPath
    }
}
