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
      // ActiveMQ serves JMS (OpenWire) here, and AMQP 1.0 on a second port when one is given: the
      // AMQP client speaks 0-9-1, which ActiveMQ does not, so amqp runs against an external broker.
      // With an empty list, 61616 is used.
      AsyncProtocol.JMS_PROTOCOL.value -> ActiveMqBroker(host, ports.firstOrNull() ?: 61616, ports.getOrNull(1), dataDir)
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
            protocol == AsyncProtocol.JMS_PROTOCOL.value
  }
}
