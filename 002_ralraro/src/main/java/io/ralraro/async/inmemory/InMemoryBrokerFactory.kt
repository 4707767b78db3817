package io.ralraro.async.inmemory

import io.ralraro.async.constants.AsyncProtocol

object InMemoryBrokerFactory {

  fun create(
    protocol: String,
    host: String,
    ports: List<Int>,
    dataDir: String
  ): Broker {
    // Protocol strings must equal the AsyncProtocol values exactly. Anything else throws.
    return when (protocol) {
      AsyncProtocol.KAFKA_PROTOCOL.value -> KafkaBroker(host, ports, dataDir)
      AsyncProtocol.JMS_PROTOCOL.value,
      AsyncProtocol.AMQP_PROTOCOL.value -> {
        // With an empty list, 61616 is used. A second entry becomes amqpPort, otherwise 5672.
        // Further entries are ignored.
        val primaryPort = ports.firstOrNull() ?: 61616
        val amqpPort = ports.getOrNull(1) ?: 5672
        ActiveMqBroker(host, primaryPort, amqpPort, dataDir)
      }
      else -> throw UnsupportedOperationException(
        "In-memory broker is not supported for protocol: $protocol"
      )
    }
  }

  /**
   * Must accept the same protocols as create(), which throws for any other.
   */
  fun supportsProtocol(protocol: String): Boolean {
    return protocol == AsyncProtocol.KAFKA_PROTOCOL.value ||
            protocol == AsyncProtocol.JMS_PROTOCOL.value ||
            protocol == AsyncProtocol.AMQP_PROTOCOL.value
  }
}
