/*
 * Runs an embedded ActiveMQ broker behind the Broker interface. start wipes the data directory,
 * builds the broker from a connector URI, applies fixed settings and then caller overrides, starts
 * it, waits for readiness and purges stored messages. stop shuts the broker down if it is running
 * and wipes the directory again. brokerService is the only state the two share, and stop logs its
 * errors rather than throwing them.
 */
package io.ralraro.async.inmemory

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import java.io.File
import java.net.URI
import java.util.Properties
import org.apache.activemq.broker.BrokerFactory
import org.apache.activemq.broker.BrokerService

/**
 * Embedded ActiveMQ broker with a TCP transport at host:port, and an AMQP 1.0 transport at
 * host:amqpPort when one is given. Its data directory is wiped on both start and stop, so no state
 * survives between runs.
 */
class ActiveMqBroker(
    private val host: String = "localhost",
    private val port: Int = 61616,
    private val amqpPort: Int? = null,
    private val dataDir: String = File("./activemq-data").absolutePath
) : Broker {

    private val executionMode = ExecutionMode.MOCK
    /**
     * Null until start creates the broker, and null again after stop.
     */
    private var brokerService: BrokerService? = null

    override fun start(properties: Properties) {
        debugLogWithTag("Starting In-Memory ActiveMQ broker..", executionMode)

        // Clean data dir
        File(dataDir).deleteRecursively()

        try {
            val brokerUri = "tcp://$host:$port"

            // Create broker using minimal configuration
            brokerService = BrokerFactory.createBroker(URI("broker:($brokerUri${amqpPort?.let { ",amqp://$host:$it" }.orEmpty()})"))
            brokerService?.apply {
                // Caller properties are applied after these defaults, so a persistent or
                // schedulerSupport entry there wins; values are parsed with toBoolean, so anything
                // other than a case-insensitive true gives false.
                setPersistent(false)
                isSchedulerSupport = true
                dataDirectoryFile = File(dataDir)
                brokerName = "ralraro-activemq"

                // Disable advisory messages
                isAdvisorySupport = false

                // Handle properties
                properties.forEach { (key, value) ->
                    when (key.toString()) {
                        "persistent" -> isPersistent = value.toString().toBoolean()
                        "schedulerSupport" -> isSchedulerSupport = value.toString().toBoolean()
                        else -> debugLogWithTag("Unknown property: $key=$value", executionMode)
                    }
                }

                debugLogWithTag("Starting ActiveMQ broker on $brokerUri...", executionMode)

                // Start the broker
                start()
                // Blocks until the broker reports that it has started, so clients can connect as
                // soon as start returns.
                waitUntilStarted()

                // Empties any stored messages so each run begins with empty destinations.
                deleteAllMessages()

                consoleLogWithTag("ActiveMQ broker started on $brokerUri", executionMode)
                consoleLogWithTag("⚠️  Ensure your Spring JMS or AsyncAPI spec configures server as: $brokerUri", executionMode)
                debugLogWithTag("Broker is ready to accept JMS connections", executionMode)
            }

        } catch (e: Exception) {
            consoleLogWithTag("Failed to start ActiveMQ broker: ${e.message}", executionMode)
            e.printStackTrace()
            // Rethrown after logging so the caller sees the failure.
            throw e
        }
    }

    override fun stop() {
        consoleLogWithTag("Stopping the In-Memory ActiveMQ broker..", executionMode)

        brokerService?.let {
            try {
                // Check if broker is started before trying to stop it
                if (it.isStarted) {
                    consoleLogWithTag("Stopping ActiveMQ broker..", executionMode)
                    it.stop()
                    it.waitUntilStopped()
                }
            } catch (e: Throwable) {
                // The error is logged, not thrown, so the reference is still cleared and the
                // directory still removed.
                consoleLogWithTag("Error stopping ActiveMQ broker: ${e.message}", executionMode)
            }
        }
        brokerService = null

        try {
            File(dataDir).deleteRecursively()
        } catch (e: Throwable) {
            debugLogWithTag("Could not delete ActiveMQ data dir: ${e.message}", executionMode)
        }
        consoleLogWithTag("In-Memory ActiveMQ broker stopped.", executionMode)
    }
}
