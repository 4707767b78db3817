/*
 * Builds and writes a report of how mocked channels were used. Sent and received messages are each
 * grouped by the AsyncSpec stored in their metadata, then by topic, which yields one entry per
 * spec with one channel per topic. Entries sharing a source type and spec file name are then
 * merged, written to outputPath and returned.
 */
package io.ralraro.async.core.report.model

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.asyncapi.AsyncApiVersion
import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.report.ReportConstants
import io.ralraro.core.Source
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.v3.Consumes
import java.io.File

/**
 * The parent directory of outputPath is created when it is missing.
 */
internal class MockUsageReportGenerator(
    config: RalraroConfig,
    private val sendMessages: List<MessageValue>,
    private val receiveMessages: List<MessageValue>,
    private val serviceType: String,
    private val outputPath: String = "${ReportConstants.reportDirectory}/mock-usage-report.json",
) {
    /**
     * Resolved once when the generator is built. findSource searches these for every spec.
     */
    private val sources: List<Source> = RalraroConfig.getSources(config)

    fun generateReport(): List<MockUsageMetadata> {
        consoleLogWithTag("Generating the mock usage report..", ExecutionMode.MOCK)
        // Send entries come before receive entries, so in a merged entry the send channels are
        // listed first.
        val metadata =
            mergeMetadata(
                buildMetadata(sendMessages, Action.SEND) + buildMetadata(receiveMessages, Action.RECEIVE),
            )
        val file = File(outputPath)

        // parentFile is null when outputPath has no directory part, and then nothing is created.
        file.parentFile?.mkdirs()
        // File.writer() truncates, so an earlier report at the same path is replaced, not appended
        // to.
        file.writer().use { it.write(metadata.asString()) }
        consoleLogWithTag(
            "The mock usage report is generated at ${file.canonicalPath.replace("\\", "/")}.",
            ExecutionMode.MOCK,
        )
        return metadata
    }

    /**
     * getValue throws if a message lacks the specification key, and the cast fails if the value is
     * not an AsyncSpec.
     */
    private fun buildMetadata(
        messages: List<MessageValue>,
        action: Action,
    ): List<MockUsageMetadata> =
        messages
            .groupBy { it.additionalMetadata.getValue(ReportConstants.specificationKey) as AsyncSpec }
            .map { (spec, messagesInSpec) ->
                val source = findSource(spec.specFileName())
                // V2 specs report the action through verb(), while other versions use the enum
                // name.
                MockUsageMetadata(
                    type = source.provider.toString(),
                    repository = source.repository,
                    branch = source.branch,
                    specification = spec.specFileName(),
                    serviceType = serviceType,
                    channels =
                        buildChannels(
                            messages = messagesInSpec,
                            action = if (spec.version == AsyncApiVersion.V2) action.verb() else action.name,
                        ),
                )
            }

    /**
     * Produces one channel per distinct topic, in order of first appearance. For example, three
     * messages on one topic give a count of 3. A lone placeholder gives 0, but a placeholder plus
     * one real message gives 2.
     */
    private fun buildChannels(
        messages: List<MessageValue>,
        action: String,
    ): List<MockUsageChannel> =
        messages
            .groupBy { it.topic }
            .map { (topic, msgs) ->
                // a single placeholder message marked as empty counts as no messages
                val count =
                    if (msgs.size == 1 && msgs.first().additionalMetadata.containsKey(ReportConstants.emptyMessageKey)) {
                        0
                    } else {
                        msgs.size
                    }
                MockUsageChannel(
                    name = topic,
                    action = action,
                    messageCount = count,
                )
            }

    /**
     * A spec used for both send and receive becomes one entry with both channel lists. Repository,
     * branch and serviceType come from the first entry, because the grouping key ignores them.
     */
    private fun mergeMetadata(metadata: List<MockUsageMetadata>): List<MockUsageMetadata> =
        metadata
            .groupBy { it.type to it.specification }
            .map { (_, reports) ->
                val base = reports.first()
                base.copy(channels = reports.flatMap { it.channels })
            }

    /**
     * Matching is by substring, so "a.yaml" also matches a stub naming "data.yaml". When no source
     * matches, a default Source() is returned.
     */
    private fun findSource(specFileName: String): Source =
        this.sources.firstOrNull { source ->
            (source.stub ?: emptyList()).any { stub ->
                when (stub) {
                    is Consumes.StringValue -> stub.value.contains(specFileName)
                    is Consumes.ObjectValue -> stub.specs.any { it.contains(specFileName) }
                }
            }
        } ?: Source()
}
