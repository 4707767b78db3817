/*
 * Administers Google Pub/Sub topics through one TopicAdminClient that the constructor builds and
 * every operation shares until close. With a non-blank endpoint the client is pointed at a fixed
 * plaintext gRPC channel and given no credentials. With a blank endpoint it uses the library's
 * default credentials provider. Availability is probed by listing the project's topics. Topic
 * creation compares the requested names against the short names already listed. Message counts are
 * not tracked, and close releases the client and, when there is one, the fixed channel.
 */
package io.ralraro.async.admin

import com.google.api.gax.core.CredentialsProvider
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.api.gax.rpc.TransportChannelProvider
import com.google.cloud.pubsub.v1.TopicAdminClient
import com.google.cloud.pubsub.v1.TopicAdminSettings
import com.google.pubsub.v1.ProjectName
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.core.pattern.ContractException

/**
 * Google Pub/Sub implementation of BrokerAdmin interface
 */
class GooglePubSubAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    private val adminClient: TopicAdminClient
    /**
     * Only a String value under "project.id" is used; a missing or non-String value falls back to
     * the literal default.
     */
    private val projectId: String = settings.adminProps["project.id"] as? String ?: "test-project"

    init {
        val builder = TopicAdminSettings.newBuilder()

        if (endpoint.isNotBlank()) {
            try {
                builder.setTransportChannelProvider(newChannelProvider(endpoint))
                builder.setCredentialsProvider(NoCredentialsProvider.create())
            } catch (e: Exception) {
                // If building the channel throws, the builder keeps its library defaults for
                // whatever was not yet set.
                consoleLogWithTag("Invalid Pub/Sub endpoint: $endpoint. Using default endpoint.", executionMode)
            }
        } else {
            builder.setCredentialsProvider(defaultCredentials())
        }

        // A failure here escapes the constructor, so no instance exists without a client.
        adminClient = TopicAdminClient.create(builder.build())
        debugLogWithTag("Google Pub/Sub Admin Client initialized with project: $projectId", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            val projectName = ProjectName.of(projectId)
            // hasNext forces the first page request, and its result is ignored: a project with
            // zero topics still counts as available, and only a thrown call gives false.
            adminClient.listTopics(projectName).iteratePages().iterator().hasNext()
            consoleLogWithTag("Google Pub/Sub server is accessible.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Google Pub/Sub: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        // For pub/sub, we don't maintain message counts like queues do
        debugLogWithTag("Pub/Sub topics don't maintain message counts (pub/sub model)", executionMode)
        return emptyMap()
    }

    override fun createTopicsIfNotExist(topics: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            val projectName = ProjectName.of(projectId)
            // Listed names are full resource paths, so "projects/p/topics/orders" is cut to
            // "orders" to match the short names callers pass.
            val existing = adminClient.listTopics(projectName)
                .iterateAll()
                .map { it.name.substringAfterLast('/') }
                .toSet()

            // The existing set is not updated after a creation, so a name repeated in topics
            // reaches createTopic a second time.
            topics.forEach { topic ->
                if (topic in existing) {
                    debugLogWithTag("Topic '$topic' already exists, skipping creation.", executionMode)
                    return@forEach
                }
                createTopic(topic)
                consoleLogWithTag("Topic '$topic' created successfully.", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            // The error is rethrown after logging, and topics created before the failing one stay
            // created.
            throw e
        }
    }

    private fun createTopic(topic: String) {
        try {
            val topicName = TopicName.of(projectId, topic)
            adminClient.createTopic(topicName)
        } catch (e: Exception) {
            // Any failure, including a topic that already exists, becomes a ContractException
            // carrying only the message text.
            throw ContractException("Failed to create topic '$topic': ${e.message}")
        }
    }

    override fun close() {
        try {
            // The client is closed before its channel is shut down, so in-flight client calls end
            // first.
            adminClient.close()
            // A fixed channel is not closed with the client
            (adminClient.settings?.transportChannelProvider as? FixedTransportChannelProvider)?.transportChannel?.shutdown()
        } catch (e: Exception) {
            // Close failures are only logged and never reach the caller.
            debugLogWithTag("Error closing GooglePubSub Admin Client: ${e.message}", executionMode)
        }
    }

    companion object {
        private fun newChannelProvider(endpoint: String): TransportChannelProvider {
            // The channel is built without TLS, so this path suits endpoints that accept plaintext
            // gRPC.
            val channel: ManagedChannel = ManagedChannelBuilder.forTarget(endpoint).usePlaintext().build()
            return FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
        }

        /**
         * This provider is used here only when the endpoint is blank.
         */
        fun defaultCredentials(): CredentialsProvider = TopicAdminSettings.defaultCredentialsProviderBuilder().build()
    }
}
