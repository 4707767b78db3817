/*
 * Turns one async test execution into a CTRF test result record. The companion's create takes the
 * exchange, async result, elapsed duration and canonical scenario file path from execution
 * metadata, and leaves every other field at its constructor default. Result and raw status default
 * from the async result. The operations set is filled once, at construction, by collectOperations.
 * The test name, message and extra fields are worked out on each call from the stored exchange and
 * async result.
 */
package io.ralraro.async.ctrf

import io.ralraro.async.coverage.model.TestExecutionMetadata
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.result.AsyncResult
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.operation.APIOperation
import io.ralraro.reporter.model.SpecType
import io.ralraro.reporter.model.TestResult
import java.util.UUID

/**
 * Defaults are evaluated in parameter order, so the operations default sees whatever testType was
 * passed, and rawStatus mirrors the result whether it was passed in or derived.
 */
data class AsyncTestResultRecord(
    override val id: UUID = UUID.randomUUID(),
    val operationExchange: OperationExchange?,
    val asyncResult: AsyncResult,
    override val duration: Long,
    override val specification: String?,
    override val testType: String = "ContractTest",
    override val result: TestResult = asyncResult.toResult().testResult(),
    override val rawStatus: String? = result.toString(),
    override val isWip: Boolean = false,
    override val repository: String? = null,
    override val branch: String? = null,
    override val operations: Set<APIOperation> = buildSet {
        /**
         * Inside buildSet, this is the mutable builder, which collectOperations fills in place
         * before the set is frozen.
         */
        collectOperations(this, operationExchange, asyncResult, testType)
    },
    override val specType: SpecType = SpecType.ASYNCAPI,
    val exampleId: String? = operationExchange?.exampleId
) : CtrfTestResultRecord {
    companion object {
        fun create(metadata: TestExecutionMetadata): AsyncTestResultRecord = AsyncTestResultRecord(
            operationExchange = metadata.scenario.scenario,
            asyncResult = metadata.asyncResult,
            duration = metadata.duration.elapsed,
            specification = metadata.scenarioFile.canonicalPath,
        )
    }

    override fun tags(): List<String> = emptyList()

    // A null exchange short-circuits to null, which yields the "Unknown" name.
    override fun testName(): String = operationExchange?.describe() ?: "Unknown"

    override fun testMessage(): String {
        return buildString {
            // A passing result gets a fixed message, and a failing one carries the async result's
            // report string instead.
            if (asyncResult.isSuccessful()) append("Test has passed.")
            else append(asyncResult.readReportString())
        }
    }

    override fun extraFields(): CtrfTestMetadata {
        // A missing message body becomes an empty exception string, retries is always zero, and an
        // empty output list is turned into null rather than passed as empty.
        return CtrfTestMetadata(
            exception = asyncResult.readMessageBody() ?: "",
            retries = 0L,
            suiteOutputs = asyncResult.toCtrfTestOutputs().ifEmpty { null },
        )
    }
}
