/*
 * Administers EventBridge through one AWS SDK client built in the constructor from a region, an
 * optional endpoint override and credentials from the shared settings. Listing event buses serves
 * as the availability probe. Topics map to custom event buses, which are created only if missing.
 * Message counts are not supported and return an empty map.
 */
package io.ralraro.async.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.messaging.AwsSdkConfig
import io.ralraro.core.pattern.ContractException
import java.net.URI
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.CreateEventBusRequest

class EventBridgeAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    private val client: EventBridgeClient

    init {
        val builder = EventBridgeClient.builder()

        // Region.of accepts any string, so a misspelled region surfaces only when a request is
        // made.
        val region = (settings.adminProps["region"] as? String) ?: "us-east-1"
        builder.region(Region.of(region))

        if (endpoint.isNotBlank()) {
            try {
                // A malformed URI is logged and dropped, and the client then uses the region's
                // default endpoint.
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        builder.credentialsProvider(AwsSdkConfig.createCredentialsProvider(settings))

        client = builder.build()
        debugLogWithTag("EventBridge Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean
        {
            return try {
                // Any failure, such as a network error or missing credentials, makes the probe
                // return false instead of throwing.
                client.listEventBuses { it.build() }
                consoleLogWithTag("EventBridge server is accessible at the specified endpoint.", executionMode)
                true
            } catch (e: Exception) {
                consoleLogWithTag("Unable to connect to EventBridge server: ${e.message}", executionMode)
                false
            }
        }

    /**
     * Returns an empty map - EventBridge is event-driven and doesn't maintain message counts like queues.
     * EventBridge uses event buses, rules, and targets instead of traditional queues.
     */
    override fun getQueueMessageCounts(): Map<String, Int>
        {
            debugLogWithTag("EventBridge event buses don't maintain message counts (event-driven model)", executionMode)
            return emptyMap()
        }

    override fun createTopicsIfNotExist(topics: List<String>, partitions: Int, replication: Short) {
        try {
            // Existing names are read once before the loop and are not updated when buses are
            // created within it.
            val existingBuses = client.listEventBuses { it.build() }.eventBuses().map { it.name() }.toSet()

            topics.forEach { topic ->
                // Treat "default" as a system event bus and skip creation
                if (topic == "default") {
                    debugLogWithTag("Event bus 'default' is a system event bus, skipping creation.", executionMode)
                    return@forEach
                }
                if (existingBuses.contains(topic)) {
                    debugLogWithTag("Event bus '$topic' already exists, skipping creation.", executionMode)
                } else {
                    // A failed creation throws ContractException, which stops the loop. Buses
                    // created for earlier topics remain.
                    createEventBus(topic)
                    consoleLogWithTag("Event bus '$topic' created successfully.", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error creating event buses: ${e.message}", executionMode)
            // Rethrown after logging so callers know setup did not finish.
            throw e
        }
    }

    private fun createEventBus(name: String) {
        try {
            val request = CreateEventBusRequest.builder()
                .name(name)
                .build()

            client.createEventBus(request)
        } catch (e: Exception) {
            throw ContractException("Failed to create event bus '$name': ${e.message}")
        }
    }

    override fun close() {
        try {
            // Failures on close are logged only at debug level and never reach the caller.
            client.close()
        } catch (e: Exception) {
            debugLogWithTag("Error closing EventBridge Admin Client: ${e.message}", executionMode)
        }
    }
}
