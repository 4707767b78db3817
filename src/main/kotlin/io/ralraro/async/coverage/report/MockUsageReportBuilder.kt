/*
 * Collects test result records and specifications in batches, then builds a mock-usage report.
 * build de-duplicates specs by file path and wraps everything in a context tagged Mock. The
 * coverage reporter then produces the report rows.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig

class MockUsageReportBuilder(private val ralraroConfig: RalraroConfig) {
    /**
     * Both lists keep growing across calls; build never clears them, so a later build includes
     * everything added before.
     */
    private val testResultRecords = mutableListOf<AsyncTestResultRecord>()
    private val specifications = mutableListOf<AsyncSpec>()

    fun addTestResultRecords(records: List<AsyncTestResultRecord>) {
        testResultRecords.addAll(records)
    }

    fun addSpecifications(specifications: List<AsyncSpec>) {
        this.specifications.addAll(specifications)
    }

    fun build(): AsyncMockUsageReport {
        // Copies the records, so records added after this build do not alter its context.
        val distinctRecords = testResultRecords.toList()

        // Keeps the first spec for each canonical file path. For example, specs loaded from
        // ./a.yaml and a.yaml resolve to one path, so the second is dropped.
        val distinctSpecs: List<AsyncSpec> =
            specifications
                .fold(mutableSetOf<String>() to mutableListOf<AsyncSpec>()) { (seen, unique), spec ->
                    val canonicalPath = spec.specFile.canonicalPath
                    if (seen.add(canonicalPath)) {
                        unique.add(spec)
                    }
                    seen to unique
                }.second

        val asyncReportContext = AsyncReportContext(
            testResultRecords = distinctRecords,
            specifications = distinctSpecs,
            ralraroConfig = ralraroConfig,
            testType = "Mock",
        )

        // The same reporter as the contract-test builder, distinguished only by the Mock test type
        // in the context.
        val ctrfCoverageOperations =
            AsyncCoverageReporter(asyncReportContext)
                .buildReport()

        return AsyncMockUsageReport(ctrfCoverageOperations)
    }
}
