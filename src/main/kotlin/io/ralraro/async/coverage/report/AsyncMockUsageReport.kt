/*
 * Wraps the per-operation rows of a mock-usage run. The coverage and absolute-coverage figures are
 * computed once, from those rows, when the report is constructed.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.core.report.calculateAbsoluteCoverage
import io.ralraro.core.report.calculateCoverage
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.model.AsyncAPIOperation

data class AsyncMockUsageReport(
    val coverageOperations: List<CoverageReportOperation<AsyncAPIOperation, AsyncTestResultRecord>>
) {
    val coverage = coverageOperations.calculateCoverage()
    val absoluteCoverage = coverageOperations.calculateAbsoluteCoverage()

    /**
     * Keeps one copy of each distinct spec config, in the order first seen across the rows.
     */
    fun getSpecConfigs(): List<CtrfSpecConfig> = coverageOperations.map { it.specConfig }.distinct()
}
