/*
 * Writes either a contract-test coverage report or a mock-usage report to a file. It passes the
 * report's rows, distinct spec configs and coverage figures to the shared report generator, and
 * names the caller with the library version.
 */
package io.ralraro.async.coverage.report

import io.ralraro.core.report.ReportGenerator
import io.ralraro.license.core.VersionInfo
import java.nio.file.Path

fun writeReport(path: Path, report: AsyncCoverageReport, startTime: Long, endTime: Long) {
    val ctrfOperations = report.coverageOperations

    // The run's start and end times are forwarded unchanged to the generator.
    ReportGenerator.generateReport(
        coverageOperations = ctrfOperations,
        startTime = startTime,
        endTime = endTime,
        specConfigs = report.getSpecConfigs(),
        coverage = report.coverage,
        absoluteCoverage = report.absoluteCoverage,
        ctrfPath = path.toFile(),
        caller = "Ralraro-async${VersionInfo.describe()}"
    )
}

fun writeReport(path: Path, report: AsyncMockUsageReport) {
    val ctrfOperations = report.coverageOperations

    // A mock-usage report holds no timing, so both timestamps are passed as zero.
    ReportGenerator.generateReport(
        coverageOperations = ctrfOperations,
        startTime = 0L,
        endTime = 0L,
        specConfigs = report.getSpecConfigs(),
        coverage = report.coverage,
        absoluteCoverage = report.absoluteCoverage,
        ctrfPath = path.toFile(),
        caller = "Ralraro-async${VersionInfo.describe()}"
    )
}
