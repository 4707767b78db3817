/*
 * Builds a mock usage report from sent and received messages, writes it to reportPath and returns
 * it. Messages are first grouped by specification into metadata that carries the consuming
 * source's provider, repository and branch. Within each specification they are grouped again by
 * topic and operation into channels with counts. Send and receive metadata sharing the same type
 * and specification are then merged into one entry that holds the channels of both directions.
 */
package io.ralraro.async.core.reporting.mockusage

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.asyncapi.AsyncApiVersion
import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.reporting.ReportKeys
import io.ralraro.async.core.reporting.findSourceConsuming
import io.ralraro.async.core.report.model.MockUsageChannel
import io.ralraro.async.core.report.model.MockUsageMetadata
import io.ralraro.core.RalraroConfig
import java.io.File

class MockUsageReportGenerator(
    private val config: RalraroConfig,
    private val sendEntries: List<MessageValue>,
    private val receiveEntries: List<MessageValue>,
    private val ownerName: String,
    private val reportPath: String = "${ReportKeys.REPORT_DIR}/mock-usage-report.json"
) {
    fun generateReport(): List<MockUsageMetadata> {
        try {
            consoleLogWithTag("Generating the mock usage report..", ExecutionMode.MOCK)

            val sendEntriesMetadata = buildMetadata(sendEntries, Action.SEND)
            val receiveEntriesMetadata = buildMetadata(receiveEntries, Action.RECEIVE)
            val mockUsageReport = mergeMetadata(sendEntriesMetadata + receiveEntriesMetadata)
            val reportFile = File(reportPath)
            // Creates any missing parent directories so that writeText does not fail on a fresh
            // build tree. parentFile is null for a bare file name, hence the safe call.
            reportFile.parentFile?.mkdirs()
            reportFile.writeText(mockUsageReport.asString())

            // Backslashes become forward slashes, so the logged path has the same form on every
            // platform.
            val reportCanonicalPath = reportFile.canonicalPath
                .replace("\\", "/")
            consoleLogWithTag("The mock usage report is generated at $reportCanonicalPath.", ExecutionMode.MOCK)
            return mockUsageReport
        } catch (throwable: Throwable) {
            consoleLogWithTag("Error generating the mock usage report: ${throwable.message}", ExecutionMode.MOCK)
            throw throwable
        }
    }

    private fun buildMetadata(
        messages: List<MessageValue>,
        direction: Action
    ): List<MockUsageMetadata> {
        // getValue throws if a message lacks the specification attribute, and the cast throws if
        // it is not an AsyncSpec.
        return messages.groupBy { it.additionalMetadata.getValue(ReportKeys.SPECIFICATION_KEY) as AsyncSpec }
            .map { (spec, group) ->
                val source = findSourceConsuming(spec.specFileName(), config)
                // V2 specifications report the direction's verb; all others use the enum name.
                val directionName = if (spec.version == AsyncApiVersion.V2) direction.verb() else direction.name
                // The source is found by the spec file name. When nothing matches, the default
                // Source supplies the provider, repository and branch.
                MockUsageMetadata(
                    source.provider.toString(),
                    source.repository,
                    source.branch,
                    spec.specFileName(),
                    ownerName,
                    buildChannels(group, directionName)
                )
            }
    }

    /**
     * Groups keep the order of first appearance, so send metadata comes first, and its fields are
     * the ones kept by copy. Only the channels are combined, with send channels before receive
     * channels. Example: a specification with two send channels and one receive channel becomes a
     * single entry with three channels.
     */
    private fun mergeMetadata(metadata: List<MockUsageMetadata>): List<MockUsageMetadata> {
        return metadata
            .groupBy { it.type to it.specification }
            .values
            .map { group ->
                group.first().copy(
                    channels = group.flatMap { it.channels }
                )
            }
    }

    private fun buildChannels(
        messages: List<MessageValue>,
        direction: String
    ): List<MockUsageChannel> {
        // Messages with no Operation under the operation key are grouped under a null operation,
        // which becomes an empty operation name below.
        return messages
            .groupBy { it.topic to it.additionalMetadata[ReportKeys.OPERATION_KEY] as? Operation }
            .map { (key, group) ->
                val (channelName, operation) = key
                // A single entry marked as an empty message counts as no messages
                val count = if (group.size == 1 && group.first().additionalMetadata.containsKey(ReportKeys.EMPTY_MESSAGE_KEY)) 0 else group.size
                // Example: three messages on topic "orders" with the same operation give one
                // channel with count 3.
                MockUsageChannel(
                    operation?.name.orEmpty(),
                    channelName,
                    direction,
                    count
                )
            }
    }
}
