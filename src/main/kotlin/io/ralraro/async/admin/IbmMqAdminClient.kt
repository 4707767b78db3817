/*
 * Administers an IBM MQ broker through the JMS API. The constructor has IbmMqConnections build one
 * connection factory and one connection, which are held until close. Each operation opens its own
 * session on that shared connection. Availability is a metadata read. Message counts come from
 * browsing each queue listed under the "destinations" property. Creation only declares JMS
 * destination handles for the given names. close runs the connection shutdown on a separate thread
 * and waits at most five seconds for it.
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

/**
 * IBM MQ implementation of BrokerAdmin interface.
 */
class IbmMqAdminClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    private val connectionFactory: ConnectionFactory =
        IbmMqConnections.createConnectionFactory(endpoint, settings.adminProps)

    /**
     * The connection opens during construction, so a broker failure surfaces as an exception from
     * the constructor.
     */
    private val connection: Connection = IbmMqConnections.createConnection(connectionFactory, settings.adminProps)

    init {
        debugLogWithTag("IBM MQ Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    override fun isAvailable(): Boolean {
        return try {
            // Reading metadata goes through the live connection: a null result or any exception
            // gives false.
            val metaData = connection.metaData
            metaData != null
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to IBM MQ broker: ${e.message}", executionMode)
            false
        }
    }

    override fun getQueueMessageCounts(): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        try {
            // The session is non-transacted and used only to browse, so no acknowledgement takes
            // effect.
            val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
            (settings.adminProps["destinations"] as? List<*> ?: emptyList<String>())
                .filterIsInstance<String>()
                .forEach { queueName ->
                    try {
                        // Only a JMSException is caught per queue, and such a queue is left out of
                        // the result, so a missing key means unknown rather than zero.
                        val queue = session.createQueue(queueName)
                        val browser = session.createBrowser(queue)
                        // Browsing walks the queue without consuming it, so a queue holding 3
                        // messages yields 3 and keeps them all; the cost grows with queue depth.
                        val enum = browser.enumeration
                        var count = 0
                        while (enum.hasMoreElements()) {
                            enum.nextElement()
                            count++
                        }
                        browser.close()
                        result[queueName] = count
                    } catch (e: JMSException) {
                        debugLogWithTag("Destination '$queueName' does not exist or is not accessible: ${e.message}", executionMode)
                    }
                }
            session.close()
        } catch (e: Exception) {
            consoleLogWithTag("Error fetching IBM MQ message counts: ${e.message}", executionMode)
        }
        // After an outer failure, the counts gathered so far are still returned.
        return result
    }

    override fun createTopicsIfNotExist(topics: List<String>, partitions: Int, replicationFactor: Short) {
        // use closes the session even if a declaration throws; partitions and replicationFactor
        // play no part for JMS.
        connection.createSession(false, Session.AUTO_ACKNOWLEDGE).use { session ->
            val destinationType = (settings.adminProps["destination.type"] as? String ?: "queue")

            topics.forEach { topicName ->
                try {
                    // Lowercasing lets "Topic" or "QUEUE" match, and any other value falls back to
                    // a queue.
                    when (destinationType.lowercase()) {
                        "topic" -> {
                            session.createTopic(topicName)
                            debugLogWithTag("IBM MQ Topic handle '$topicName' declared", executionMode)
                        }
                        "queue" -> {
                            session.createQueue(topicName)
                            debugLogWithTag("IBM MQ Queue handle '$topicName' declared", executionMode)
                        }
                        else -> {
                            consoleLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", executionMode)
                            session.createQueue(topicName)
                        }
                    }
                    // Logged for each name whose declaration did not throw.
                    consoleLogWithTag("IBM MQ destination handle '$topicName' created successfully (this does not provision broker objects)", executionMode)
                } catch (e: JMSException) {
                    // JMS API doesn't provide direct way to check if a destination exists
                    // Just continue - queue might already exist
                    debugLogWithTag("IBM MQ destination '$topicName' already exists or error: ${e.message}", executionMode)
                }
            }
        }
    }

    override fun close() {
        try {
            val timeoutMillis = 5000L
            // Closing runs on its own thread so that a hanging broker cannot block the caller
            // indefinitely.
            val closeThread = Thread { closeQuietly() }
            closeThread.start()
            // The join waits at most 5000 ms, and returns earlier if the close finishes.
            closeThread.join(timeoutMillis)

            if (closeThread.isAlive) {
                // The interrupt only asks the thread to stop, and close returns without waiting
                // further.
                closeThread.interrupt()
                debugLogWithTag("IBM MQ Admin Client close operation timed out after 5 seconds", executionMode)
            } else {
                debugLogWithTag("IBM MQ Admin Client connection closed", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing IBM MQ Admin Client: ${e.message}", executionMode)
        }
    }

    /**
     * Errors are logged here because an exception on the helper thread would not reach close.
     */
    private fun closeQuietly() {
        try {
            connection.close()
        } catch (e: Exception) {
            debugLogWithTag("Exception during IBM MQ connection close: ${e.message}", executionMode)
        }
    }
}
