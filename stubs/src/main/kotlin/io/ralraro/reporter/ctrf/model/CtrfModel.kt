// Stand-in for the maker's io.ralraro.reporter.ctrf.model library: the records a CTRF report is built from.
package io.ralraro.reporter.ctrf.model

import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.coverage.OmittedStatus
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import java.util.UUID

data class CoverageReportOperation<T : APIOperation, R : CtrfTestResultRecord>(
    val operation: T,
    val specConfig: CtrfSpecConfig,
    val coverageStatus: CoverageStatus,
    val isIncluded: Boolean,
    val omittedStatus: OmittedStatus,
    val testResults: List<R>,
)

data class CtrfSpecConfig(
    val protocol: String,
    val specType: String,
    val specification: String,
    val sourceProvider: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val testType: String? = null,
)

data class CtrfTestOutput(val name: String, val body: String, val duration: Long)

data class CtrfTestMetadata(val exception: String, val retries: Long, val suiteOutputs: List<CtrfTestOutput>?)

interface CtrfTestResultRecord {
    val id: UUID
    val duration: Long
    val specification: String?
    val testType: String
    val result: TestResult
    val rawStatus: String?
    val isWip: Boolean
    val repository: String?
    val branch: String?
    val operations: Set<APIOperation>
    val specType: SpecType
    fun tags(): List<String>
    fun testName(): String
    fun testMessage(): String
    fun extraFields(): CtrfTestMetadata
}
