// Stand-in for the maker's io.ralraro.reporter.model library: AsyncAPI operation, spec type and test outcome.
package io.ralraro.reporter.model

import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.internal.dto.operation.APIOperation

data class AsyncAPIOperation(
    val operationName: String,
    val channelAddress: String,
    val channelName: String,
    val protocol: RalraroProtocol,
) : APIOperation {
    /** The channel address, which received messages carry as their topic. */
    val channel: String get() = channelAddress
}

enum class SpecType(val value: String) { ASYNCAPI("ASYNCAPI") }

enum class TestResult { Success, Failed, Error, Skipped }
