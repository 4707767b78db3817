/*
 * Builds protocol-specific messaging clients and broker admin clients for an async spec, and
 * defines the contract those clients share. The factory first resolves a server from the spec for
 * an operation, then passes that server's host as the fallback to the per-protocol builders. Each
 * builder resolves client-server settings for the protocol and mode and prefers a configured host
 * connection string over the fallback. It then matches the lowercased protocol name against the
 * known protocol values. Unknown protocols raise a ContractException.
 */
package io.ralraro.async.amqp

import io.ralraro.async.ExecutionMode
import io.ralraro.async.admin.AmqpAdminClient
import io.ralraro.async.admin.BrokerAdmin
import io.ralraro.async.admin.EventBridgeAdminClient
import io.ralraro.async.admin.GooglePubSubAdminClient
import io.ralraro.async.admin.IbmMqAdminClient
import io.ralraro.async.admin.JmsAdminClient
import io.ralraro.async.admin.KafkaAdminClient
import io.ralraro.async.admin.MqttAdminClient
import io.ralraro.async.admin.SnsAdminClient
import io.ralraro.async.admin.SqsAdminClient
import io.ralraro.async.admin.WebSocketAdminClient
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.config2.SchemaRegistryProps
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.HOST_CONNECTION_STRING
import io.ralraro.async.constants.read
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageValue
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern.ProtocolResolver
import io.ralraro.async.result.AsyncResult
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

interface AsyncClient {
    companion object AsyncClientFactory {
        /**
         * Resolves the server for this operation, lowercases its protocol and delegates to
         * createClientForProtocol, with the server host as the default that is used when no
         * override host is configured.
         */
        fun createClient(
            operation: Operation,
            timeout: TimeoutConfig,
            resolver: Resolver,
            spec: AsyncSpec,
            mode: ExecutionMode,
            validate: Boolean = true,
            externalConfig: AsyncExternalConfig,
            config: RalraroConfig
        ): AsyncClient {
            val server = ProtocolResolver.resolveFromSource(spec, operation, config, mode)
            val host = server.host
            val protocol = server.protocol.lowercase()

            return createClientForProtocol(protocol, host, mode, resolver, validate, timeout, externalConfig, config, spec)
        }

        fun createAdminClient(protocol: String, default: String, mode: ExecutionMode, spec: AsyncSpec, config: RalraroConfig): BrokerAdmin {
            // The protocol is passed here exactly as given; only the match below uses the
            // lowercased form.
            val configuration = AsyncClientServerConfig.ClientServerConfigFactory.resolve(config, spec, protocol, mode)
            // For example, if the override reads as blank (empty or whitespace only), the admin
            // client connects to the caller's default host; any non-blank override wins even when
            // a default is given.
            val hostConnection = hostConnectionString.ifBlank { default }
            val protocolLower = protocol.lowercase()

            // Each branch builds the admin client with the same three arguments; an unmatched name
            // fails with the caller's original spelling in the message.
            return when (protocolLower) {
                AsyncProtocol.KAFKA_PROTOCOL.value -> KafkaAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.SQS_PROTOCOL.value -> SqsAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.SNS_PROTOCOL.value -> SnsAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.EVENTBRIDGE_PROTOCOL.value -> EventBridgeAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL.value -> GooglePubSubAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.AMQP_PROTOCOL.value -> AmqpAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.IBMMQ_PROTOCOL.value -> IbmMqAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.JMS_PROTOCOL.value -> JmsAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.MQTT_PROTOCOL.value -> MqttAdminClient(hostConnection, mode, configuration)
                AsyncProtocol.WS_PROTOCOL.value -> WebSocketAdminClient(hostConnection, mode, configuration)
                else -> throw ContractException("Unsupported protocol for admin client: $protocol")
            }
        }

        /**
         * Creates the messaging client for an already chosen protocol; the default host is the
         * fallback, and the same override rule as the admin factory applies.
         */
        fun createClientForProtocol(
            protocol: String,
            default: String,
            mode: ExecutionMode,
            resolver: Resolver,
            validate: Boolean,
            timeout: TimeoutConfig,
            externalConfig: AsyncExternalConfig,
            config: RalraroConfig,
            spec: AsyncSpec
        ): AsyncClient {
            val configuration = AsyncClientServerConfig.ClientServerConfigFactory.resolve(config, spec, protocol, mode)
            val hostConnection = hostConnectionString.ifBlank { default }
            val protocolLower = protocol.lowercase()

            return when (protocolLower) {
                AsyncProtocol.KAFKA_PROTOCOL.value -> {
                    // Schema registry properties are loaded only on the Kafka branch and are
                    // passed by name, so other protocols never read them.
                    val schemaRegistryProps = SchemaRegistryProps.load(config, spec, mode)
                    KafkaClient(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration, schemaRegistryConfig = schemaRegistryProps)
                }
                AsyncProtocol.SQS_PROTOCOL.value -> SqsBroker(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                AsyncProtocol.SNS_PROTOCOL.value -> SnsMessenger(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                AsyncProtocol.EVENTBRIDGE_PROTOCOL.value -> EventBridgePublisher(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL.value -> GooglePubSubClient(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                // The AMQP and IBM MQ clients also receive their protocol constant as an argument.
                AsyncProtocol.AMQP_PROTOCOL.value -> AmqpClient(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration, AsyncProtocol.AMQP_PROTOCOL)
                AsyncProtocol.IBMMQ_PROTOCOL.value -> IbmMqClient(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration, AsyncProtocol.IBMMQ_PROTOCOL)
                AsyncProtocol.JMS_PROTOCOL.value -> JmsClient(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                AsyncProtocol.MQTT_PROTOCOL.value -> MqttProtocolHandler(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                AsyncProtocol.WS_PROTOCOL.value -> WebSocketClient(hostConnection, mode, resolver, validate, timeout, externalConfig, configuration)
                else -> throw ContractException("Unsupported protocol: $protocol")
            }
        }

        // Overrides the server host when set; callers fall back to the server's host if blank.
        val hostConnectionString: String
            get() = read(HOST_CONNECTION_STRING)
    }

    /**
     * Every client exposes the timeout, external config, protocol and resolved server settings it
     * was built with.
     */
    val timeoutConfig: TimeoutConfig
    val externalConfig: AsyncExternalConfig
    val protocol: AsyncProtocol
    val clientSettings: AsyncClientServerConfig
    /**
     * Runs one operation against the exchange and returns its result; message defaults to null for
     * callers that send no payload.
     */
    fun createClient(operation: Operation, exchange: OperationExchange, message: MessageValue? = null): AsyncResult
    /**
     * Subscribes to the topic and calls onMessage for each received message value; the returned
     * Thread lets the caller track the subscriber, which is named by subscriberThreadName.
     */
    fun startListening(subscriberThreadName: String, executionMode: ExecutionMode, topic: String, onMessage: (MessageValue) -> Unit): Thread
    /**
     * Ends the client's activity; call it when the client is no longer needed.
     */
    fun stop()
}
