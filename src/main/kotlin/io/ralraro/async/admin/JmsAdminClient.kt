/*
 * Builds a single JMS connection when the client is constructed, choosing an ActiveMQ Classic or
 * Artemis connection factory from the endpoint and the adminProps, and uses it for an availability
 * probe, for counting messages in configured destinations and for declaring queues or topics. Each
 * operation opens its own session on that shared, already started connection. The companion object
 * does all endpoint parsing, credential selection and factory setup. close runs the connection
 * close on a separate thread and waits at most 5 seconds for it.
 */
package io.ralraro.async.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.config2.AsyncClientServerConfig
import jakarta.jms.Connection
import jakarta.jms.ConnectionFactory
import jakarta.jms.JMSException
import jakarta.jms.Session
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.artemis.api.core.TransportConfiguration
import org.apache.activemq.artemis.api.jms.ActiveMQJMSClient
import org.apache.activemq.artemis.api.jms.JMSFactoryType
import org.apache.activemq.artemis.core.remoting.impl.netty.NettyConnectorFactory
import java.util.Locale

/**
 * JMS implementation of BrokerAdmin.
 * Handles ActiveMQ Classic and ActiveMQ Artemis connections.
 */
class JmsAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    /**
     * Both fields are built eagerly and in this order, because the connection needs the factory;
     * nothing here catches a failure, so any exception from either call leaves the constructor.
     */
    private val connectionFactory: ConnectionFactory = JmsConnections.createConnectionFactory(endpoint, settings)
    private val connection: Connection = JmsConnections.createConnection(connectionFactory, settings)

    init {
        debugLogWithTag("JMS Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    /**
     * Reading the connection metadata serves as a cheap liveness probe; any exception yields false
     * and is logged to the console instead of being thrown.
     */
    override fun isAvailable(): Boolean {
        return try {
            connection.metaData != null
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to JMS broker: ${e.message}", executionMode)
            false
        }
    }

    /**
     * Only destinations listed in adminProps["destinations"] are counted, and only when that value
     * is a List; non-String entries are dropped, so ["orders", 5, "audit"] browses just "orders"
     * and "audit".
     */
    override fun getQueueMessageCounts(): Map<String, Int> {
        val counts = LinkedHashMap<String, Int>()
        try {
            val currentSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
            val destinations = settings.adminProps["destinations"] as? List<*> ?: emptyList<String>()
            for (destination in destinations.filterIsInstance<String>()) {
                try {
                    val queue = currentSession.createQueue(destination)
                    val browser = currentSession.createBrowser(queue)
                    // The count comes from walking the browser's enumeration to its end, so the
                    // cost grows with queue depth.
                    var count = 0
                    val enumeration = browser.enumeration
                    while (enumeration.hasMoreElements()) {
                        enumeration.nextElement()
                        count++
                    }
                    browser.close()
                    counts[destination] = count
                } catch (e: JMSException) {
                    // A destination that fails is left out of the map rather than recorded as 0,
                    // and the loop goes on with the next one.
                    debugLogWithTag("Destination '$destination' does not exist or is not accessible: ${e.message}", executionMode)
                }
            }
            currentSession.close()
        } catch (e: Exception) {
            // A failure outside the per-destination loop returns whatever counts were gathered
            // before it, possibly an empty map.
            consoleLogWithTag("Error fetching message counts: ${e.message}", executionMode)
        }
        return counts
    }

    /**
     * partitions and replicationFactor are not used for JMS; the session is closed by use after
     * every topic has been handled.
     */
    override fun createTopicsIfNotExist(topics: List<String>, partitions: Int, replicationFactor: Short) {
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).use { currentSession ->
            val destinationType = (settings.adminProps["destination.type"] as? String) ?: "queue"
            for (topic in topics) {
                try {
                    when (destinationType.lowercase(Locale.ROOT)) {
                        "queue" -> { currentSession.createQueue(topic); debugLogWithTag("JMS Queue '$topic' declared", executionMode) }
                        "topic" -> { currentSession.createTopic(topic); debugLogWithTag("JMS Topic '$topic' declared", executionMode) }
                        else -> {
                            // Any other value falls back to a queue with the same name.
                            consoleLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", executionMode)
                            currentSession.createQueue(topic)
                        }
                    }
                    // Logged after every branch that did not throw, including the fallback.
                    consoleLogWithTag("JMS destination '$topic' created successfully", executionMode)
                } catch (e: JMSException) {
                    // A JMSException stops only the current name; the remaining names are still
                    // declared.
                    debugLogWithTag("JMS destination '$topic' already exists or error: ${e.message}", executionMode)
                }
            }
        }
    }

    override fun close() {
        try {
            // Waiting on a separate thread bounds how long close blocks: after 5000 ms the thread
            // is interrupted and close returns even if the connection close has not finished.
            val thread = Thread { closeConnection() }
            thread.start()
            thread.join(5000)
            if (thread.isAlive) {
                thread.interrupt()
                debugLogWithTag("JMS Admin Client close operation timed out after 5 seconds", executionMode)
            } else {
                debugLogWithTag("JMS Admin Client connection closed", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing JMS Admin Client: ${e.message}", executionMode)
        }
    }

    /**
     * Exceptions are caught here so the close thread never ends with an uncaught exception.
     */
    private fun closeConnection() {
        try {
            connection.close()
        } catch (e: Exception) {
            debugLogWithTag("Exception during JMS connection close: ${e.message}", executionMode)
        }
    }

    companion object JmsConnections {
        fun createConnection(connectionFactory: ConnectionFactory, settings: AsyncClientServerConfig): Connection {
            // Credentials must both be non-blank Strings to be used; otherwise an anonymous
            // connection is created.
            val username = (settings.adminProps["username"] as? String) ?: ""
            val password = (settings.adminProps["password"] as? String) ?: ""
            return if (username.isNotBlank() && password.isNotBlank()) {
                connectionFactory.createConnection(username, password)
            } else {
                connectionFactory.createConnection()
            }.apply {
                // The connection is returned already started.
                start()
            }
        }

        fun createConnectionFactory(endpoint: String, settings: AsyncClientServerConfig): ConnectionFactory {
            val (host, port) = parseEndpoint(endpoint)
            // A missing broker.type falls back to defaultBrokerType; matching ignores case, so
            // "Artemis" and "ARTEMIS" both choose Artemis.
            val brokerType = (settings.adminProps["broker.type"] as? String) ?: defaultBrokerType(port)
            return when (brokerType.lowercase(Locale.ROOT)) {
                "artemis" -> createArtemisFactory(host, port, settings)
                "classic", "activemq" -> createActiveMqFactory(endpoint)
                else -> try {
                    // For an unrecognised type, Artemis is used only if building the Classic
                    // factory throws.
                    createActiveMqFactory(endpoint)
                } catch (e: Exception) {
                    createArtemisFactory(host, port, settings)
                }
            }
        }

        private fun parseEndpoint(endpoint: String): Pair<String, Int> {
            val cleaned = endpoint
                .removePrefix("jms://")
                .removePrefix("tcp://")
                .removePrefix("//")
            val parts = cleaned.split(":")
            val host = parts.getOrNull(0) ?: "localhost"
            val port = parts.getOrNull(1)?.toIntOrNull() ?: 61616
            return host to port
        }
        
        private fun defaultBrokerType(port: Int): String {
            return "classic"
        }

        private fun createActiveMqFactory(endpoint: String): ConnectionFactory {
            return ActiveMQConnectionFactory().apply {
                brokerURL = when {
                    endpoint.startsWith("tcp://") -> endpoint
                    endpoint.startsWith("jms://") -> endpoint.replaceFirst("jms://", "tcp://")
                    else -> "tcp://$endpoint"
                }
                // Object messages are deserialized only for classes in these packages
                trustedPackages = listOf("java.lang", "java.util")
            }
        }

        private fun createArtemisFactory(host: String, port: Int, settings: AsyncClientServerConfig): ConnectionFactory {
            val params = mutableMapOf<String, Any>("host" to host, "port" to port)
            (settings.adminProps["ssl.enabled"] as? String)?.toBoolean()?.let { 
                if (it) {
                    params["sslEnabled"] = true
                    (settings.adminProps["ssl.keystore.path"] as? String)?.let { path -> params["keyStorePath"] = path }
                    (settings.adminProps["ssl.keystore.password"] as? String)?.let { pwd -> params["keyStorePassword"] = pwd }
                }
            }
            return ActiveMQJMSClient.createConnectionFactoryWithoutHA(
                JMSFactoryType.CF,
                TransportConfiguration(
                    NettyConnectorFactory::class.java.name,
                    params
                )
            ).apply { deserializationAllowList = "java.lang,java.util" }
        }

    }
}
