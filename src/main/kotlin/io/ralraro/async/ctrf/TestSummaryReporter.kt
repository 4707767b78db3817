/*
 * Gathers the test results held in TestRunState at the end of a run and turns them into three
 * outputs: a contract test report written under the configured async report directory, a per-topic
 * summary report, and pass/fail totals on the console. reportResults takes the end time once and
 * runs all three steps under a lock on the shared result list.
 */
package io.ralraro.async.ctrf

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.asyncReportDirPath
import io.ralraro.async.coverage.ReportGenerator
import io.ralraro.async.coverage.model.TestExecutionMetadata
import io.ralraro.async.coverage.report.ContractTestReportBuilder

object TestSummaryReporter {
    private val EXECUTION_MODE = ExecutionMode.TEST

    fun reportResults() {
        // Holding the lock keeps the list from changing between the three steps, so the report,
        // topic counts and console totals describe the same results, as long as writers also lock
        // on it.
        synchronized(TestRunState.testResults) {
            val endTime = System.currentTimeMillis()
            writeReport(TestRunState.testResults, TestRunState.startTime, endTime)
            buildSummaryReport()
            printSummary()
        }
    }

    private fun writeReport(metadata: List<TestExecutionMetadata>, startTime: Long, endTimeInEpoch: Long) {
        // The report goes to a "test" entry under the configured report directory.
        val reportFile = TestRunState.config.asyncReportDirPath().resolve("test")
        val reportBuilder = ContractTestReportBuilder(TestRunState.config)
        reportBuilder.addSpecifications(TestRunState.specifications.toList())
        metadata
            .map { AsyncTestResultRecord.create(it) }
            .forEach { reportBuilder.addTestResultRecord(it) }
        // Fully qualified so it calls the package-level writeReport, not this private method of
        // the same name.
        io.ralraro.async.coverage.report.writeReport(reportFile, reportBuilder.build(), startTime, endTimeInEpoch)
    }

    private fun printSummary() {
        val totalCount = TestRunState.testResults.size
        val passedArtifactCount = TestRunState.testResults.count { it.asyncResult.isSuccessful() }
        // Every result that is not successful counts as failed, so passed plus failed always
        // equals total; with 5 results and 3 passing, 2 fail.
        val failedArtifactCount = totalCount - passedArtifactCount

        consoleLogWithTag("Test Summary: ", EXECUTION_MODE)
        consoleLog("Total Tests: $totalCount")
        consoleLog("Passed: $passedArtifactCount")
        consoleLog("Failed: $failedArtifactCount")
    }

    private fun buildSummaryReport() {
        // Null message names are dropped, and a result that names several topics adds one to each
        // of them.
        val topics = TestRunState.testResults.flatMap { it.asyncResult.readMessageNames().filterNotNull() }
        // Counts each topic across all results; topics a, b, a give {a=2, b=1}.
        val topicCounts = topics.groupBy { it }.mapValues { it.value.size }
        ReportGenerator(topicCounts, TestRunState.summaryReportInput, EXECUTION_MODE).generate()
    }
}
