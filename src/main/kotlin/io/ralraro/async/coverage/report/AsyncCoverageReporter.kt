/*
 * Builds one coverage report entry per operation of each specification that the context groups.
 * Each entry takes the test result records whose spec file matches and whose operations contain
 * the operation. The results of those records, together with the operation's channel, its action
 * and the context's test type, go to CoverageStatusCalculator for the status. The CTRF spec config
 * comes from the context's configuration, keyed by spec file, test type, protocol key and the
 * AsyncAPI spec type.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.coverage.model.CoverageStatusCalculator
import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.reporter.ctrf.model.CoverageReportOperation
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.SpecType
import java.io.File

class AsyncCoverageReporter(private val context: AsyncReportContext) {
    /**
     * Entries follow the grouped specs in order, and within each spec the iteration order of its
     * operation set.
     */
    fun buildReport(): List<CoverageReportOperation<AsyncAPIOperation, AsyncTestResultRecord>> {
        return context.groupOperationsBySpecification().flatMap { spec ->
            spec.operations.map { operationWithAction -> buildCoverageReportOperation(spec.specification, operationWithAction) }
        }
    }

    private fun buildCoverageReportOperation(specification: AsyncSpec, operationWithAction: AsyncAPIOperationWithAction): CoverageReportOperation<AsyncAPIOperation, AsyncTestResultRecord> {
        val operation: AsyncAPIOperation = operationWithAction.operation
        val specFile: File = specification.specFile
        // A record counts for the operation only if both checks pass, so one record can match
        // several operations of the same spec.
        val matchedRecords: List<AsyncTestResultRecord> = context.testResultRecords
            .filter { it.isSameSpecFile(specFile) && operation in it.operations }

        // calculateStatus throws when no matched result succeeded and the test type is neither
        // ContractTest nor Mock, which makes buildReport fail.
        return CoverageReportOperation(
            operation,
            specCtrfConfig(specFile, operation.protocol.key),
            CoverageStatusCalculator.calculateStatus(
                matchedRecords.map { it.asyncResult },
                operation.channel,
                operationWithAction.action,
                context.testType
            ),
            isIncluded(),
            OmittedStatus.NONE,
            matchedRecords
        )
    }

    /**
     * Always returns true, so every operation is reported as included, with omitted status NONE.
     */
    private fun isIncluded(): Boolean {
        return true
    }

    private fun statusForTestType(): CoverageStatus {
        return when (context.testType) {
            "ContractTest" -> CoverageStatus.NOT_TESTED
            "Mock" -> CoverageStatus.NOT_USED
            else -> error("Unsupported async test type: ${context.testType}")
        }
    }

    private fun specCtrfConfig(specFile: File, protocolKey: String): CtrfSpecConfig {
        return context.ralraroConfig.getCtrfSpecConfig(
            specFile,
            context.testType,
            protocolKey,
            SpecType.ASYNCAPI.value
        )
    }

    /**
     * A record with a null specification never matches. Otherwise canonical paths are compared, so
     * different spellings of the same file, such as a path with "..", count as equal.
     */
    private fun AsyncTestResultRecord.isSameSpecFile(specFile: File): Boolean {
        val scenarioSpecFile = File(specification ?: return false)
        return try {
            scenarioSpecFile.canonicalFile == specFile.canonicalFile
        } catch (e: Exception) {
            // Canonical resolution failed; compare normalized absolute paths instead
            scenarioSpecFile.absoluteFile.normalize() == specFile.absoluteFile.normalize()
        }
    }
}
