/*
 * Runs an in-process Kafka server on top of a Curator TestingServer ZooKeeper, both behind the
 * Broker interface. start wipes the log directory and starts ZooKeeper, then Kafka. Kafka gets one
 * listener per requested port plus an EXTERNAL listener on a random free port. stop shuts Kafka
 * down before ZooKeeper and wipes the directory again. The two server fields are the shared state,
 * and stop logs its failures rather than throwing them.
 */
package io.ralraro.async.inmemory

import application.findRandomFreePort
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.support.PortFinder
import java.io.File
import java.time.Duration
import java.util.Properties
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.common.utils.Time
import scala.Option

class KafkaBroker(
  private val host: String = "localhost",
  private val ports: List<Int> = listOf(9_092),
  private val logDir: String = File("./kafka-logs").absolutePath
) : Broker {

  private val executionMode: ExecutionMode = ExecutionMode.MOCK

  /**
   * Chosen once at construction and used both to start ZooKeeper and in zookeeper.connect, so the
   * two always agree.
   */
  private val zookeeperPort = PortFinder().findFreePort()

  private var kafkaServer: KafkaServer? = null
  private var zookeeperServer: TestingServer? = null

  /**
   * Single-port form, which also makes logDir absolute.
   */
  constructor(
    host: String,
    port: Int,
    logDir: String
  ) : this(host, listOf(port), File(logDir).absolutePath)

  override fun start(properties: Properties) {
    debugLogWithTag("Starting In-Memory broker..")
      File(logDir).deleteRecursively()
      // ZooKeeper must be up first, because the Kafka config points zookeeper.connect at it.
      zookeeperServer = startZookeeper()
      kafkaServer = startKafka(properties)
  }

  override fun stop() {
    consoleLogWithTag("Stopping the In-Memory broker..", executionMode)

    kafkaServer?.let {
      try {
        consoleLogWithTag("Stopping kafka..", executionMode)
        // Given a five-second timeout; errors are logged so that ZooKeeper and the directory are
        // still cleaned up.
        it.shutdown(Duration.ofSeconds(5))
      } catch (e: Throwable) {
        consoleLogWithTag("Error stopping Kafka: ${e.message}", executionMode)
      }
    }
    kafkaServer = null

    zookeeperServer?.let {
      try {
        consoleLogWithTag("Stopping zookeeper..", executionMode)
        it.stop()
      } catch (e: Throwable) {
        consoleLogWithTag("Error stopping Zookeeper: ${e.message}", executionMode)
      }
    }
    zookeeperServer = null

    try {
      File(logDir).deleteRecursively()
    } catch (e: Throwable) {
      debugLogWithTag("Could not delete kafka log dir: ${e.message}", executionMode)
    }
    consoleLogWithTag("In-Memory broker stopped.", executionMode)
  }

  private fun startZookeeper(): TestingServer {
    val zk = TestingServer(zookeeperPort)
    consoleLogWithTag("Starting zookeeper on port '$zookeeperPort'..", executionMode)
    zk.start()
    return zk
  }

  private fun startKafka(properties: Properties): KafkaServer {
    val kafka = KafkaServer(
      KafkaConfig(
      buildKafkaProperties(properties)
      ),
      Time.SYSTEM, Option.empty(), false,
    )
    consoleLogWithTag("Starting kafka on '${ports.joinToString(", ") { bootstrapAddress(it) }}'..", executionMode)
    kafka.startup()
    consoleLogWithTag("Kafka started on ${ports.joinToString(", ") { bootstrapAddress(it) }}", executionMode)
    return kafka
  }

  private fun buildKafkaProperties(properties: Properties): Properties {
    val serviceContainerInternalPort = findRandomFreePort()
    val serviceContainerPortAlias = "EXTERNAL://0.0.0.0:$serviceContainerInternalPort"
    val localListeners = ports.withIndex().joinToString(",") { (index, port) -> "INTERNAL$index://0.0.0.0:$port" }

    val serviceContainerKafkaAddress = "EXTERNAL://ralraro-kafka:$serviceContainerInternalPort"
    val bootstrapServers = ports.withIndex().joinToString(",") { (index, port) -> "INTERNAL$index://$host:$port" }
    // Every listener name above must appear here mapped to PLAINTEXT, so this list is built from
    // the same indices.
    val securityProtocolMap = listOf("EXTERNAL:PLAINTEXT") + ports.indices.map { "INTERNAL$it:PLAINTEXT" }

    val defaultProps = Properties().apply {
      setProperty("broker.id", "0")
      setProperty("listeners", listOf(localListeners, serviceContainerPortAlias).joinToString(","))
      setProperty("advertised.listeners", listOf(bootstrapServers, serviceContainerKafkaAddress).joinToString(","))
      setProperty("listener.security.protocol.map", securityProtocolMap.joinToString(","))
      // Names the first port's listener, so ports must hold at least one entry.
      setProperty("inter.broker.listener.name", "INTERNAL0")
      setProperty("log.dirs", logDir)
      setProperty("zookeeper.connect", "127.0.0.1:$zookeeperPort")

      // Set replication factor to 1 for internal topics
      setProperty("offsets.topic.replication.factor", "1")
    }

    // Applied last, so any caller property replaces the default with the same key.
    defaultProps.putAll(properties.toMap())
    consoleLogWithTag("Using the kafka properties: ${defaultProps.toMap()}", executionMode)
    return defaultProps
  }

  /**
   * Used only in log messages.
   */
  private fun bootstrapAddress(port: Int) = "$host:$port"
}
