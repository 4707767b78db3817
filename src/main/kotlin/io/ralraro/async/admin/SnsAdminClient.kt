/*
 * Wraps an AWS SDK SnsClient as a BrokerAdmin. init sets the region from adminProps, an optional
 * endpoint override and credentials from AwsSdkConfig, then builds the single client that all
 * methods share. isAvailable probes with listTopics. createTopicsIfNotExist compares the requested
 * names with names taken from existing topic ARNs and creates only the missing ones, passing
 * failures on to the caller. Message counts are always empty.
 */
package io.ralraro.async.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.messaging.AwsSdkConfig
import io.ralraro.core.pattern.ContractException
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sns.model.CreateTopicRequest
import java.net.URI

class SnsAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    private val client: SnsClient

    init {
        val clientBuilder = SnsClient.builder()

        // An absent or non-String region prop falls back to us-east-1.
        val region = settings.adminProps["region"] as? String ?: "us-east-1" // Default region if not specified
        clientBuilder.region(Region.of(region))

        // Only set endpoint if it's provided and not empty
        if (endpoint.isNotBlank()) {
            try {
                // URI.create throws on a malformed string; the error is logged and the builder
                // keeps the SDK's default endpoint for the region.
                clientBuilder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        // Use AwsSdkConfig to set up credentials from settings
        clientBuilder.credentialsProvider(AwsSdkConfig.createCredentialsProvider(settings))

        client = clientBuilder.build()

        debugLogWithTag("SNS Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // Any exception from this call, whether network, credentials or endpoint, is reported
            // as unavailable rather than thrown.
            client.listTopics() // Attempt to list topics to check connectivity
            consoleLogWithTag("SNS server is accessible at the specified endpoint.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to SNS server: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        // SNS doesn't maintain message counts like queues - it's a pub/sub model
        debugLogWithTag("SNS topics don't maintain message counts (pub/sub model)", executionMode)
        return emptyMap()
    }

    override fun createTopicsIfNotExist(
        topics: List<String>,
        partitions: Int,
        replicationFactor: Short
    ) {
        try {
            val existingTopics = client.listTopics().topics().map {
                // An ARN ends with the topic name after its last colon, e.g.
                // arn:aws:sns:region:account:orders gives orders.
                it.topicArn().substringAfterLast(':')
            }.toSet()

            // The set is built once before the loop, so topics created in this call are not added
            // to it.
            topics.forEach { topicName ->
                if (!existingTopics.contains(topicName)) {
                    createTopic(topicName)
                    consoleLogWithTag("Topic '$topicName' created successfully.", executionMode)
                } else {
                    debugLogWithTag("Topic '$topicName' already exists, skipping creation.", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            // After logging, the error is rethrown, so topics after the failing one are not
            // attempted and the caller sees the ContractException or listing error.
            throw e
        }
    }

    private fun createTopic(topicName: String) {
        try {
            // Check if this is a FIFO topic based on naming convention (ends with .fifo)
            val isFifoTopic = topicName.endsWith(".fifo")

            val request = CreateTopicRequest.builder()
                .name(topicName)

            if (isFifoTopic) {
                // Content-based deduplication lets publishers omit a deduplication id, because a
                // hash of the message body is used instead.
                request.attributes(mapOf(
                    "FifoTopic" to "true",
                    "ContentBasedDeduplication" to "true" // Enable content-based deduplication by default
                ))
            }

            client.createTopic(request.build())
        } catch (e: Exception) {
            // Every SDK failure is wrapped in a ContractException carrying the topic name and the
            // original message.
            throw ContractException("Failed to create topic '$topicName': ${e.message}")
        }
    }

    override fun close() {
        try {
            // Close errors are logged at debug level only and never propagate.
            client.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing SNS Admin Client: ${e.message}", executionMode)
        }
    }
}
