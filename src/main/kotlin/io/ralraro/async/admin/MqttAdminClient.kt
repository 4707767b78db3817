/*
 * Wraps one Paho MQTT client as a BrokerAdmin, built and connected once in init from the endpoint
 * and the string values in settings.adminProps; every later call uses that same connection. A
 * failed connect is logged, not thrown, so the object always exists and isAvailable then reports
 * false. MQTT has no admin API here, so message counts are always empty and topic setup only
 * probes each topic with a subscribe and unsubscribe while connected. close runs the disconnect on
 * a separate thread so the caller waits a bounded time.
 */
package io.ralraro.async.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.consoleLogWithTag
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.UUID

class MqttAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    private val client: MqttClient

    init {
        // The mode name plus a random UUID gives each admin instance its own client id, since a
        // broker drops an existing session when another client connects with the same id.
        val clientId = "ralraro-admin-${executionMode.name}-${UUID.randomUUID()}"
        // An empty or whitespace-only endpoint falls back to the local default broker URI.
        val serverUri = if (endpoint.isBlank()) "tcp://localhost:1883" else endpoint
        // MemoryPersistence keeps in-flight message state in memory only, so nothing is written to
        // disk.
        client = MqttClient(serverUri, clientId, MemoryPersistence())

        val connectOptions = MqttConnectOptions().apply {
            // Props count only when stored as Strings: "false" gives false, but a Boolean false
            // object fails the cast and the default true applies.
            isCleanSession = (settings.adminProps["clean.session"] as? String)?.toBoolean() ?: true
            isAutomaticReconnect = (settings.adminProps["automatic.reconnect"] as? String)?.toBoolean() ?: true
            // Values are seconds; a non-numeric string such as "abc" gives null from toIntOrNull,
            // so 30 is used.
            connectionTimeout = (settings.adminProps["connection.timeout"] as? String)?.toIntOrNull() ?: 30
            keepAliveInterval = (settings.adminProps["keep.alive.interval"] as? String)?.toIntOrNull() ?: 60

            // Set authentication if provided
            (settings.adminProps["username"] as? String)?.let {
                // The password is read only inside the username branch, so a password without a
                // username is never applied.
                userName = it
                (settings.adminProps["password"] as? String)?.let { password ->
                    this.password = password.toCharArray()
                }
            }
        }

        // Connect errors are caught so construction always succeeds; the client is then simply
        // left unconnected.
        try {
            client.connect(connectOptions)
            debugLogWithTag("MQTT Admin Client initialized and connected to: $serverUri", executionMode)
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to MQTT broker: ${e.message}", executionMode)
        }
    }

    override fun isAvailable(): Boolean {
        return try {
            client.isConnected
        } catch (e: Exception) {
            consoleLogWithTag("Failed to check MQTT broker status: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        // MQTT protocol doesn't provide message counts in standard client API
        debugLogWithTag("MQTT protocol doesn't support message count retrieval via standard client API", executionMode)
        return emptyMap()
    }

    override fun createTopicsIfNotExist(
        topics: List<String>,
        partitions: Int,
        replicationFactor: Short
    ) {
        // MQTT protocol creates topics automatically on first publish/subscribe
        // However, we can verify the client connection and optionally test topic access
        debugLogWithTag("MQTT topics are created automatically on first publish/subscribe. Topics: ${topics.joinToString(", ")}", executionMode)

        // Test connection and verify topic access can be established
        topics.forEach { topic ->
            try {
                // Verify client is ready to subscribe to the topic
                if (client.isConnected) {
                    // QoS 0 subscribe followed by an immediate unsubscribe shows the broker
                    // accepts the topic filter. Topics are silently skipped when disconnected, and
                    // one topic failing does not stop the rest.
                    client.subscribe(topic, 0)
                    client.unsubscribe(topic)
                    debugLogWithTag("Verified MQTT topic access: $topic", executionMode)
                }
            } catch (e: Exception) {
                consoleLogWithTag("Error verifying MQTT topic '$topic': ${e.message}", executionMode)
            }
        }
    }

    override fun close() {
        try {
            // Ensure disconnect doesn't hang - set a timeout for closing
            if (client.isConnected) {
                // disconnect(5000) waits up to 5000 ms for in-flight work; the 6000 ms join below
                // leaves one extra second for close().
                val closeThread = Thread {
                    try {
                        client.disconnect(5000) // 5 second timeout for disconnect
                        client.close()
                    } catch (e: Exception) {
                        // Ignore exceptions during forced close
                        debugLogWithTag("Exception during MQTT client close: ${e.message}", executionMode)
                    }
                }
                closeThread.start()
                closeThread.join(6000) // Give the close operation 6 seconds max

                // A thread still alive after the join is interrupted and the timeout logged; close
                // returns either way and never throws.
                if (closeThread.isAlive) {
                    closeThread.interrupt()
                    debugLogWithTag("MQTT Admin Client close operation timed out after 6 seconds", executionMode)
                } else {
                    debugLogWithTag("MQTT Admin Client disconnected and closed", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing MQTT Admin Client: ${e.message}", executionMode)
        }
    }
}
