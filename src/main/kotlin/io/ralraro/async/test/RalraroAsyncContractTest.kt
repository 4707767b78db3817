package io.ralraro.async.test

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncTestFilters
import io.ralraro.async.api.AsyncTestListener
import io.ralraro.async.api.AsyncTestOperationKey
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.testSpecExecutionInfos
import io.ralraro.async.coverage.model.Duration
import io.ralraro.async.coverage.model.TestExecutionMetadata
import io.ralraro.async.ctrf.TestRunState
import io.ralraro.async.ctrf.TestSummaryReporter
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.test.RalraroContractTestRunner
import org.joda.time.Instant
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.TestInstance

/**
 * Contract tests of the async specs named in the config: one test per operation exchange of each spec.
 * Implementations may narrow the run with filters and watch it with a listener.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
interface RalraroAsyncContractTest : RalraroContractTestRunner {
    val filters: AsyncTestFilters get() = AsyncTestFilters()
    val listener: AsyncTestListener? get() = null

    @TestFactory
    fun contractTests(): List<DynamicTest> {
        val mode = ExecutionMode.TEST
        TestRunState.config = ralraroConfig()
        TestRunState.startTime = System.currentTimeMillis()
        // Each run reports only its own results, also when several runs share one process.
        synchronized(TestRunState.testResults) { TestRunState.testResults.clear() }
        TestRunState.specifications.clear()
        TestRunState.summaryReportInput.clear()
        val specs = testSpecExecutionInfos().map { AsyncSpec.loadSpec(it, mode) }
        TestRunState.specifications.addAll(specs)
        val subscribers = specs.flatMap { it.toFeatures(TestRunState.config, AsyncExternalConfig(), mode, true).channels }.filter { it.isSelected() }
        subscribers.forEach { subscriber -> subscriber.scenario.channelAddresses.forEach { TestRunState.summaryReportInput.putIfAbsent(it, 0) } }
        return subscribers.map { subscriber -> DynamicTest.dynamicTest(subscriber.subscriberName) { runTest(subscriber) } }
    }

    private fun runTest(subscriber: TopicSubscriber) {
        val start = System.currentTimeMillis()
        // A run that throws is still recorded, as a failed test.
        val result = try { subscriber.runWithFixtures() } catch (e: Throwable) { subscriber.buildThrownResult(e, Instant(start)) }
        val metadata = TestExecutionMetadata.create(subscriber, result, Duration(start, System.currentTimeMillis()))
        synchronized(TestRunState.testResults) { TestRunState.testResults.add(metadata) }
        listener?.onTestResult(metadata)
        if (!metadata.asyncResult.isSuccessful()) throw AssertionError(metadata.asyncResult.toResult().reportString())
    }

    // Selected when no selection is given or one names it, and no exclusion names it.
    private fun TopicSubscriber.isSelected(): Boolean {
        val key = AsyncTestOperationKey(scenario.operation.name, scenario.operation.channelAddress, scenario.actions.map { it.toString() }.toSet()).normalized()
        return (filters.selections.isEmpty() || filters.selections.any { it.normalized() == key }) && filters.exclusions.none { it.normalized() == key }
    }

    @AfterAll
    fun reportResults() {
        listener?.onTestSuiteComplete(synchronized(TestRunState.testResults) { TestRunState.testResults.toList() })
        TestSummaryReporter.reportResults()
    }
}
