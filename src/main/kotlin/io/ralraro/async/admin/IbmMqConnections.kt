package io.ralraro.async.admin

import com.ibm.mq.jakarta.jms.MQConnectionFactory
import com.ibm.msg.client.jakarta.wmq.WMQConstants
import io.ralraro.async.config2.AsyncClientServerConfig
import jakarta.jms.Connection
import jakarta.jms.ConnectionFactory

/**
 * IBM MQ connections for the IBM MQ client and admin client, on IBM's jakarta client in client mode.
 * Settings: "queue.manager", "channel", "username", "password" (as String values).
 */
object IbmMqConnections {
    fun createConnectionFactory(endpoint: String, settings: Map<String, Any>): ConnectionFactory {
        // Endpoint is "host:port" with an optional scheme; the port defaults to the MQ listener port 1414.
        val parts = endpoint.substringAfter("://").removePrefix("//").split(":")
        return MQConnectionFactory().apply {
            transportType = WMQConstants.WMQ_CM_CLIENT
            hostName = parts[0].ifBlank { "localhost" }
            port = parts.getOrNull(1)?.toIntOrNull() ?: 1414
            queueManager = settings["queue.manager"] as? String ?: "QM1"
            channel = settings["channel"] as? String ?: "DEV.APP.SVRCONN"
        }
    }

    // Credentials are passed only when both are non-blank; the connection is started once here.
    fun createConnection(factory: ConnectionFactory, settings: Map<String, Any>): Connection {
        val username = settings["username"] as? String ?: ""
        val password = settings["password"] as? String ?: ""
        val connection = if (username.isNotBlank() && password.isNotBlank()) factory.createConnection(username, password)
        else factory.createConnection()
        return connection.apply { start() }
    }

    // The client's own section (producer or consumer) wins over the shared admin settings.
    fun publisherConnectionConfig(config: AsyncClientServerConfig): Map<String, Any> =
        config.adminProps + config.clientOrDefault.producerProps

    fun subscriberConnectionConfig(config: AsyncClientServerConfig): Map<String, Any> =
        config.adminProps + config.clientOrDefault.consumerProps
}
