/*
 * Collects test result records one at a time and specifications in batches, then builds a
 * contract-test coverage report. build de-duplicates specs by file path and wraps everything in a
 * context tagged ContractTest. The coverage reporter then produces the report rows.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig

class ContractTestReportBuilder(private val ralraroConfig: RalraroConfig) {
    /**
     * Both lists keep growing across calls; build never clears them, so a later build includes
     * everything added before.
     */
    private val testResultRecords = mutableListOf<AsyncTestResultRecord>()
    private val specifications = mutableListOf<AsyncSpec>()

    fun addTestResultRecord(record: AsyncTestResultRecord) {
        testResultRecords.add(record)
    }

    fun addSpecifications(specifications: List<AsyncSpec>) {
        this.specifications.addAll(specifications)
    }

    fun build(): AsyncCoverageReport {
        // Copies the records, so records added after this build do not alter its context.
        val distinctRecords: List<AsyncTestResultRecord> = testResultRecords.toList()
        // Keeps the first spec for each canonical file path. For example, specs loaded from
        // ./a.yaml and a.yaml resolve to one path, so the second is dropped.
        val distinctSpecs: List<AsyncSpec> = specifications.fold(mutableSetOf<String>() to mutableListOf<AsyncSpec>()) { (seen, unique), spec ->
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
            testType = "ContractTest"
        )

        val ctrfCoverageOperations =  AsyncCoverageReporter(asyncReportContext)
            .buildReport()

        return AsyncCoverageReport(ctrfCoverageOperations)
    }
}
