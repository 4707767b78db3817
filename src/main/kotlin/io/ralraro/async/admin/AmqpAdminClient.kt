/*
 * Connects to an AMQP broker using a ConnectionFactory built from the endpoint string and the
 * admin properties, then serves health checks, queue depth lookups and topic setup over that
 * single connection. Setup is read once in the constructor: a URI endpoint is tried first, then a
 * host/port fallback, and credential and timeout properties are applied last. Each topic becomes
 * an exchange and a queue of the same name, bound together. close() waits at most five seconds for
 * the connection to shut down.
 */
package io.ralraro.async.admin

import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import java.io.IOException
import java.net.URI

/**
 * Opens one AMQP connection in the constructor and keeps it until close(). Each check and each
 * queue or topic opens and closes its own channel on it, since a failed declare closes the
 * channel it runs on. Construction throws if the broker can't be reached.
 */
class AmqpAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    /**
     * Shared by every method and never reopened, so after close() isAvailable() returns false and
     * the other calls fail.
     */
    private val connection: Connection

    init {
        val connectionFactory = ConnectionFactory()

        // Must run before newConnection(), because the factory reads host, port, credentials and
        // timeouts when it connects.
        configureConnectionFactory(connectionFactory, endpoint, settings.adminProps)

        connection = connectionFactory.newConnection()
        debugLogWithTag("AMQP Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean
        {
            return try {
                // Skipping createChannel() on a closed connection keeps the common failure path
                // free of exceptions.
                if (connection.isOpen) {
                    connection.createChannel().use { channel ->
                        channel.isOpen
                    }
                } else {
                    false
                }
            } catch (e: Exception) {
                consoleLogWithTag("Failed to connect to AMQP broker: ${e.message}", executionMode)
                false
            }
        }

    override fun getQueueMessageCounts(): Map<String, Int>
        {
            val counts = mutableMapOf<String, Int>()
            try {
                run {
                    // The "queues" property must be a List, and non-String entries are dropped.
                    // For example listOf("orders", 5) queries only "orders", and a missing or
                    // non-list value yields an empty map.
                    val queuesList = settings.adminProps["queues"] as? List<*> ?: emptyList<String>()
                    val specifiedQueues = queuesList.filterIsInstance<String>()

                    specifiedQueues.forEach { queueName ->
                        try {
                            // A passive declare never creates the queue; it throws IOException
                            // when the queue is absent and closes the channel it ran on.
                            val declareResult = connection.createChannel().use { channel -> channel.queueDeclarePassive(queueName) }
                            counts[queueName] = declareResult.messageCount
                        } catch (e: IOException) {
                            // Queue might not exist or might be in a different state
                            debugLogWithTag("Queue '$queueName' does not exist or is not accessible", executionMode)
                        }
                    }
                }
            } catch (e: Exception) {
                consoleLogWithTag("Error fetching message counts: ${e.message}", executionMode)
            }
            // Queues that could not be read are left out of the map rather than reported as zero.
            return counts
        }

    override fun createTopicsIfNotExist(
        topics: List<String>,
        partitions: Int,
        replication: Short
    ) {
        run {
            val exchangeType = (settings.adminProps["exchange.type"] as? String) ?: "topic"
            // Flags count only when stored as strings. A Boolean false fails the cast and becomes
            // the default true, and a string like "yes" becomes false because toBoolean() only
            // accepts "true", ignoring case.
            val durable = (settings.adminProps["durable"] as? String)?.toBoolean() ?: true
            val autoDelete = (settings.adminProps["auto.delete"] as? String)?.toBoolean() ?: false
            val internal = (settings.adminProps["internal"] as? String)?.toBoolean() ?: false

            topics.forEach { topic ->
                try {
                    // If any step throws, the remaining steps for that topic are skipped, for
                    // example when an existing exchange has different arguments. The loop then
                    // moves on to the next topic.
                    connection.createChannel().use { channel ->
                        // Create exchange with the same name as the topic
                        channel.exchangeDeclare(
                            topic,
                            exchangeType,
                            durable,
                            autoDelete,
                            internal,
                            null
                        )
                        debugLogWithTag("Exchange '$topic' declared (type: $exchangeType)", executionMode)

                        // Create queue with the same name as the topic
                        channel.queueDeclare(
                            topic,
                            durable,
                            false,
                            autoDelete,
                            null
                        )
                        debugLogWithTag("Queue '$topic' declared", executionMode)

                        // Bind queue to exchange with routing key topic
                        channel.queueBind(topic, topic, topic)
                        debugLogWithTag("Queue '$topic' bound to exchange '$topic'", executionMode)
                    }

                    // Reached only when the exchange, the queue and the binding all succeeded.
                    consoleLogWithTag("AMQP topic (exchange+queue) '$topic' created successfully", executionMode)
                } catch (e: IOException) {
                    // Exchange/queue might already exist
                    debugLogWithTag("AMQP topic '$topic' already exists or error: ${e.message}", executionMode)
                }
            }
        }
    }

    override fun close() {
        try {
            if (connection.isOpen) {
                // Closing on a separate thread bounds how long the caller can block on a broker
                // that does not respond.
                val closeThread = Thread { closeConnectionQuietly() }
                closeThread.start()
                
                // Wait maximum 5 seconds for the close operation to complete
                closeThread.join(5000)
                
                // After the interrupt the method returns at once; whether the connection actually
                // finished closing is not checked.
                if (closeThread.isAlive) {
                    closeThread.interrupt()
                    debugLogWithTag("AMQP Admin Client close operation timed out after 5 seconds", executionMode)
                } else {
                    debugLogWithTag("AMQP Admin Client connection closed", executionMode)
                }
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing AMQP Admin Client: ${e.message}", executionMode)
        }
    }
    
    /**
     * Errors are only logged because this runs on the helper thread, which has no caller to report
     * to.
     */
    private fun closeConnectionQuietly() {
        try {
            connection.close()
        } catch (e: Exception) {
            debugLogWithTag("Exception during AMQP connection close: ${e.message}", executionMode)
        }
    }

    private fun configureConnectionFactory(
        connectionFactory: ConnectionFactory,
        endpoint: String,
        credentials: Map<String, Any?>
    ) {
        val uriConfigured = if (endpoint.isNotBlank()) {
            // A scheme-less "host:port" is taken as amqp://host:port
            runCatching { connectionFactory.setUri(if ("://" in endpoint) endpoint else "amqp://$endpoint") }
                .onFailure {
                    consoleLogWithTag("Invalid AMQP URI: $endpoint. Error: ${it.message}. Using fallback configuration.", executionMode)
                }
                .isSuccess
        } else false

        // Runs when the endpoint is blank or setUri rejected it. A "connName" value applied here
        // overrides any host and port taken from the endpoint.
        if (!uriConfigured) {
            applyUri(connectionFactory, endpoint)
            applyHostAndPort(connectionFactory, credentials["connName"]?.toString())
        }

        // Applied after the URI, so these properties override credentials and the virtual host
        // embedded in the endpoint. An empty password is still set, while a blank username or
        // virtual host is ignored.
        credentials["username"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            connectionFactory.username = it
        }
        credentials["password"]?.toString()?.let {
            connectionFactory.password = it
        }
        credentials["virtualHost"]?.toString()?.takeIf { it.isNotBlank() }?.let {
            connectionFactory.virtualHost = it
        }
        // Non-numeric values are skipped and the factory keeps its current setting.
        credentials["connection.timeout"]?.toString()?.toIntOrNull()?.let {
            connectionFactory.connectionTimeout = it
        }
        credentials["requested.heartbeat"]?.toString()?.toIntOrNull()?.let {
            connectionFactory.requestedHeartbeat = it
        }
    }

    private fun applyUri(connectionFactory: ConnectionFactory, endpoint: String) {
        if (endpoint.isBlank()) return
        runCatching { URI(endpoint) }.getOrNull()?.run {
            host?.takeIf { it.isNotBlank() }?.let { connectionFactory.host = it }
            // URI reports -1 when no port is given, and that value is skipped.
            port.takeIf { it > 0 }?.let { connectionFactory.port = it }
        }
    }

    private fun applyHostAndPort(connectionFactory: ConnectionFactory, connName: String?) {
        val formatted = connName?.trim().orEmpty()
        if (formatted.isBlank()) return
        // Expects "host(port)", for example "broker(5673)" gives host broker and port 5673. A port
        // too large for an Int makes toIntOrNull() return null, so nothing is applied.
        val pattern = """^(.+)\((\d+)\)$""".toRegex()
        val match = pattern.matchEntire(formatted) ?: return
        val host = match.groupValues[1].trim()
        val port = match.groupValues[2].toIntOrNull() ?: return
        // Input such as " (5672)" matches the pattern but leaves a blank host, so neither host nor
        // port is set.
        if (host.isNotBlank()) {
            connectionFactory.host = host
            connectionFactory.port = port
        }
    }

}
