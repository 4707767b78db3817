// Stand-in for the maker's io.ralraro.core.report library: writes the CTRF JSON report and computes coverage.
package io.ralraro.core.report

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.log.logger
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.TestResult
import java.io.File
import kotlin.math.roundToInt

/** Percentage of the included operations that are covered. */
fun List<CoverageReportOperation<*, *>>.calculateCoverage(): Int =
    filter { it.isIncluded && it.omittedStatus == OmittedStatus.NONE }.coveredPercentage()

/** Percentage of all operations that are covered, counting excluded ones too. */
fun List<CoverageReportOperation<*, *>>.calculateAbsoluteCoverage(): Int = coveredPercentage()

private fun List<CoverageReportOperation<*, *>>.coveredPercentage(): Int =
    if (isEmpty()) 0 else (count { it.coverageStatus == CoverageStatus.COVERED } * 100.0 / size).roundToInt()

object ReportGenerator {
    const val REPORT_FILE_NAME = "ctrf-report.json"

    /** Writes the report to [ctrfPath] when it names a .json file, else to `ctrf-report.json` inside that directory. */
    fun generateReport(
        coverageOperations: List<CoverageReportOperation<*, *>>,
        startTime: Long,
        endTime: Long,
        specConfigs: List<CtrfSpecConfig>,
        coverage: Int,
        absoluteCoverage: Int,
        ctrfPath: File,
        caller: String,
    ): File {
        val records: List<CtrfTestResultRecord> = coverageOperations.flatMap { it.testResults }.distinctBy { it.id }
        val tests = records.map(::testEntry)
        fun count(status: String) = tests.count { it["status"] == status }
        val summary = linkedMapOf(
            "tests" to tests.size, "passed" to count("passed"), "failed" to count("failed"), "pending" to count("pending"),
            "skipped" to count("skipped"), "other" to count("other"), "start" to startTime, "stop" to endTime,
        )
        val report = linkedMapOf(
            "reportFormat" to "CTRF",
            "specVersion" to "0.0.0",
            "results" to linkedMapOf(
                "tool" to mapOf("name" to caller),
                "summary" to summary,
                "tests" to tests,
                "extra" to linkedMapOf(
                    "coverage" to coverage,
                    "absoluteCoverage" to absoluteCoverage,
                    "specConfigs" to specConfigs,
                    "operations" to coverageOperations.map {
                        linkedMapOf(
                            "operation" to operationEntry(it.operation),
                            "specification" to it.specConfig.specification,
                            "coverageStatus" to it.coverageStatus.name,
                            "isIncluded" to it.isIncluded,
                            "omittedStatus" to it.omittedStatus.name,
                            "tests" to it.testResults.map { record -> record.id.toString() },
                        )
                    },
                ),
            ),
        )
        val file = if (ctrfPath.extension.equals("json", ignoreCase = true)) ctrfPath else File(ctrfPath, REPORT_FILE_NAME)
        file.absoluteFile.parentFile?.mkdirs()
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, report)
        logger.log("CTRF report written to ${file.canonicalPath}")
        return file
    }

    private fun status(result: TestResult): String = when (result) {
        TestResult.Success -> "passed"
        TestResult.Failed, TestResult.Error -> "failed"
        TestResult.Skipped -> "skipped"
    }

    private fun testEntry(record: CtrfTestResultRecord): Map<String, Any?> {
        val extra = record.extraFields()
        return linkedMapOf(
            "name" to record.testName(),
            "status" to status(record.result),
            "duration" to record.duration,
            "message" to record.testMessage(),
            "trace" to extra.exception.ifEmpty { null },
            "rawStatus" to record.rawStatus,
            "tags" to record.tags(),
            "type" to record.testType,
            "filePath" to record.specification,
            "retries" to extra.retries,
            "extra" to linkedMapOf(
                "id" to record.id.toString(),
                "specType" to record.specType.value,
                "isWip" to record.isWip,
                "repository" to record.repository,
                "branch" to record.branch,
                "operations" to record.operations.map(::operationEntry),
                "outputs" to extra.suiteOutputs,
            ),
        ).filterValues { it != null }
    }

    private fun operationEntry(operation: APIOperation): Any = when (operation) {
        is AsyncAPIOperation -> linkedMapOf(
            "operation" to operation.operationName, "channel" to operation.channelAddress,
            "channelName" to operation.channelName, "protocol" to operation.protocol.key,
        )
        else -> operation.toString()
    }
}
