/*
 * Wraps an AWS SDK SqsClient as a BrokerAdmin. init sets the region from adminProps, an optional
 * endpoint override and credentials from AwsSdkConfig, then builds the one client that every
 * method uses. isAvailable probes with listQueues. getQueueMessageCounts maps each listed queue
 * URL to its approximate message count. createTopicsIfNotExist treats each requested topic name as
 * a queue name and creates the missing ones, passing failures on after logging.
 */
package io.ralraro.async.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.messaging.AwsSdkConfig
import io.ralraro.core.pattern.ContractException
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.CreateQueueRequest
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest
import software.amazon.awssdk.services.sqs.model.QueueAttributeName
import software.amazon.awssdk.services.sqs.model.QueueNameExistsException
import java.net.URI

class SqsAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    private val client: SqsClient

    init {
        val clientBuilder = SqsClient.builder()

        // An absent or non-String region prop falls back to us-east-1.
        val region = settings.adminProps["region"] as? String ?: "us-east-1" // Default region if not specified
        clientBuilder.region(Region.of(region))

        // Only set endpoint if it's provided and not empty
        if (endpoint.isNotBlank()) {
            try {
                // A malformed endpoint makes URI.create throw; the error is logged and the builder
                // keeps the SDK's default regional endpoint.
                clientBuilder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        // Use AwsSdkConfig to set up credentials from settings
        clientBuilder.credentialsProvider(AwsSdkConfig.createCredentialsProvider(settings))

        client = clientBuilder.build()

        debugLogWithTag("SQS Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // Any exception from listing, such as network, credentials or endpoint errors, is
            // reported as unavailable rather than thrown.
            client.listQueues() // Attempt to list queues to check connectivity
            consoleLogWithTag("SQS server is accessible at the specified endpoint.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to SQS server: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        return try {
            // Keys in the result are full queue URLs, not bare queue names.
            val queues = client.listQueues().queueUrls()
            queues.associate { queueUrl ->
                try {
                    val attributes = client.getQueueAttributes(
                        GetQueueAttributesRequest.builder()
                            .queueUrl(queueUrl)
                            .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES)
                            .build()
                    )
                    // A missing or non-numeric attribute counts as 0; SQS reports this value as
                    // approximate.
                    val count = attributes.attributes()[QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES]?.toIntOrNull() ?: 0
                    queueUrl to count
                } catch (e: Exception) {
                    debugLogWithTag("Failed to get message count for queue $queueUrl: ${e.message}", executionMode)
                    // A failure on one queue yields 0 for that URL so the other counts are still
                    // returned.
                    queueUrl to 0
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Failed to get message counts: ${e.message}", executionMode)
            // A failed listing returns an empty map, which callers cannot tell apart from having
            // no queues.
            emptyMap()
        }
    }

    override fun createTopicsIfNotExist(
        topics: List<String>,
        partitions: Int,
        replicationFactor: Short
    ) {
        try {
            val existingQueues = client.listQueues().queueUrls().map {
                // The queue name is the last path segment of its URL, e.g.
                // ".../000000000000/orders.fifo" gives "orders.fifo".
                it.substringAfterLast('/')
            }.toSet()

            topics.forEach { topicName ->
                if (!existingQueues.contains(topicName)) {
                    createQueue(topicName)
                    consoleLogWithTag("Queue '$topicName' created successfully.", executionMode)
                } else {
                    debugLogWithTag("Queue '$topicName' already exists, skipping creation.", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating queues: ${e.message}", executionMode)
            // The ContractException from createQueue, or a listing error, is rethrown, so later
            // topics in the list are skipped.
            throw e
        }
    }

    private fun createQueue(topicName: String) {
        try {
            // Check if this is a FIFO queue based on naming convention (ends with .fifo)
            val isFifoQueue = topicName.endsWith(".fifo")

            val request = CreateQueueRequest.builder()
                .queueName(topicName)

            if (isFifoQueue) {
                request.attributes(mapOf(
                    QueueAttributeName.FIFO_QUEUE to "true",
                    QueueAttributeName.CONTENT_BASED_DEDUPLICATION to "true" // Enable content-based deduplication by default
                ))
            }

            client.createQueue(request.build())
        } catch (e: QueueNameExistsException) {
            debugLogWithTag("Queue '$topicName' already exists.", executionMode)
        } catch (e: Exception) {
            // Any other failure is wrapped in a ContractException that names the queue and keeps
            // the SDK message.
            throw ContractException("Failed to create queue '$topicName': ${e.message}")
        }
    }

    override fun close() {
        try {
            // Close errors are logged at debug level only and never reach the caller.
            client.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing SQS Admin Client: ${e.message}", executionMode)
        }
    }
}
