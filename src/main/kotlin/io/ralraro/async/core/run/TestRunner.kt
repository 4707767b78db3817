/*
 * Turns operation executors into JUnit dynamic tests and runs each one with console logging. Each
 * run records its timing and outcome in a shared results list, then asserts success. Later, the
 * JUnit XML, HTML and coverage reports are written from those results. The list is locked whenever
 * it is read or written, and the reports contain only the results recorded before generateReports
 * runs.
 */
package io.ralraro.async.core.run

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.coverage.report.CoverageReportGenerator
import io.ralraro.async.core.coverage.report.HtmlReportWriter
import io.ralraro.async.core.coverage.report.JUnitXmlReportWriter
import io.ralraro.async.core.coverage.report.ReportConfig
import io.ralraro.async.core.coverage.report.TestExecutionMetadata
import io.ralraro.async.core.executor.AsyncResult
import io.ralraro.async.core.report.ReportConstants
import io.ralraro.async.coverage.model.Duration
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.execution.OperationExecutor
import io.ralraro.async.ralraro.async.core.VersionInfo
import io.ralraro.core.log.logger
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.DynamicTest
import java.io.File
import java.util.stream.Stream
import kotlin.streams.asStream

class TestRunner {
    /**
     * Each access here is guarded by this list's own monitor, because test bodies append to it
     * while generateReports reads it.
     */
    private val results: MutableList<TestExecutionMetadata> = mutableListOf()
    private val executionMode = ExecutionMode.TEST

    /**
     * The executors are consumed lazily as JUnit pulls the stream, and each test takes the
     * executor's name as its display name, while the index is ignored.
     */
    fun toDynamicTests(executors: Sequence<OperationExecutor>): Stream<DynamicTest> = executors.mapIndexed {
        _,
        executor ->
        DynamicTest.dynamicTest(executor.name) { runTest(executor) }
    }.asStream()

    private fun runTest(executor: OperationExecutor) {
        val startTime = System.currentTimeMillis()

        logger.newLine()
        consoleLogWithTag("Starting test >> ${executor.name}\n", executionMode)

        val result = executor.run()

        // The error report is only printed for a failed run, before the PASSED/FAILED line.
        if (result.isSuccessful.not()) consoleLogWithTag(result.errorReport(), executionMode)

        consoleLogWithTag("Result: ".plus(if (result.isSuccessful) "PASSED" else "FAILED"), executionMode)
        consoleLogWithTag("<< Test finished\n", executionMode)

        // The duration spans from the start to after logging, the result fields are copied into a
        // new AsyncResult, and the first metadata field is left empty.
        val testResult = TestExecutionMetadata("", executor.name, Duration(startTime, System.currentTimeMillis()), with(result) { AsyncResult(actualMessage, actualReplyMessage, actualMessageResult, actualReplyMessageResult, operationExchange) })
        // The result is stored before the assertion, so failed tests also appear in the reports.
        synchronized(results) { this.results += testResult }

        // A failed run throws here with the error report as its message, which marks the dynamic
        // test as failed.
        assertThat(result.isSuccessful).withFailMessage(result.errorReport()).isTrue()
    }

    /**
     * Holding the lock stops running tests from adding results while the three reports are built.
     */
    fun generateReports(version: String = VersionInfo.describe(), title: String) {
        synchronized(results) {
            // The HTML writer is given this XML file's path, so the XML has to be written first.
            val xmlPath = writeJUnitXml()
            consoleLogWithTag("Generating HTML Report...", executionMode)
            HtmlReportWriter(xmlPath, ReportConstants.reportDirectory, version).writeReport("index")
            CoverageReportGenerator(results = results, title = title, config = ReportConfig.defaultConfig()).generateReport()
        }
    }

    private fun writeJUnitXml(): String {
        // The file name is fixed, so each call overwrites the previous report.
        val path = ReportConstants.reportDirectory + "/" + "TEST-junit-jupiter.xml"
        consoleLogWithTag("Generating JUnitXml report...", executionMode)
        val xml = JUnitXmlReportWriter(results).toXml()
        consoleLogWithTag("Saving JUnitXml report at ${path}...", executionMode)
        File(path).apply {
            // The report directory is created if it is absent, so writeText does not fail on a
            // missing parent.
            parentFile.mkdirs()
            writeText(xml)
        }
        return path
    }
}
