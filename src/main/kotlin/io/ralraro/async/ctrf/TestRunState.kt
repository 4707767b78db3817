package io.ralraro.async.ctrf

import io.ralraro.async.coverage.model.TestExecutionMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig

/**
 * What one contract test run gathers for TestSummaryReporter. testResults is guarded by its own lock.
 * summaryReportInput holds every channel under test at 0, so channels without messages still appear in
 * the message count report.
 */
object TestRunState {
    val testResults: MutableList<TestExecutionMetadata> = mutableListOf()
    var startTime: Long = System.currentTimeMillis()
    var config: RalraroConfig = RalraroConfig()
    val specifications: MutableSet<AsyncSpec> = linkedSetOf()
    val summaryReportInput: MutableMap<String, Int> = linkedMapOf()
}
