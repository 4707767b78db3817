package io.ralraro.async.pattern

import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.amqp.ServerWithFeatureMetadata
import io.ralraro.async.amqp.ServerWithTopics
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.exchange.Operation
import io.ralraro.async.contract.Server
import io.ralraro.core.RalraroConfig
import io.ralraro.license.core.RalraroProtocol

object ProtocolResolver {

    /**
     * Only the first server's protocol drives resolution; any further servers of the channel are
     * ignored.
     */
    private fun resolveOne(spec: AsyncSpec, topic: String, config: RalraroConfig, mode: ExecutionMode): Server {
        val servers = spec.serversForChannel(topic)
        return if (servers.isEmpty())
            // With no servers for the channel the config default applies, and its host fills
            // both of the first two Server arguments.
            AsyncClientServerConfig.resolveDefault(config, spec, mode)
                .let { Server(it.host, it.host, it.protocol) }
        else
            try {
                AsyncClientServerConfig
                    .resolve(config, spec, servers.first().protocol, mode)
                    .let { Server(it.host, it.host, it.protocol) }
            } catch (e: Exception) {
                // fall back to the first declared server when it cannot be resolved
                servers.first()
            }
    }

    fun resolveFromSource(spec: AsyncSpec, source: Operation, config: RalraroConfig, mode: ExecutionMode): Server {
        // The channel address is used as the topic lookup key.
        return resolveOne(spec, source.channelAddress, config, mode)
    }

    fun resolveName(
        spec: AsyncSpec,
        topic: String,
        config: RalraroConfig,
        mode: ExecutionMode
    ): String = resolveOne(spec, topic, config, mode).host

    // groups the requested topics by the server they resolve to
    @Synchronized
    fun resolveAll(spec: AsyncSpec, topicNames: Set<String>, config: RalraroConfig, mode: ExecutionMode): Set<ServerWithTopics> =
        topicNames.flatMap { topic ->
            val servers = spec.serversForChannel(topic)
            if (servers.isEmpty()) {
                val resolved = AsyncClientServerConfig.resolveDefault(config, spec, mode)
                listOf(ServerWithFeatureMetadata(resolved.protocol, resolved.host, spec.featureMetadata) to topic)
            } else {
                // Unlike resolveOne, every server of the channel is resolved here, so one topic
                // can join several servers.
                servers.map { server ->
                    val host = try {
                        // The protocol always comes from the spec server and only the host is
                        // replaced by the configured one. A failed lookup keeps the spec server's
                        // own host.
                        AsyncClientServerConfig.resolve(config, spec, server.protocol, mode).host
                    } catch (e: Exception) {
                        server.host
                    }
                    ServerWithFeatureMetadata(server.protocol, host, spec.featureMetadata) to topic
                }
            }
        }
            .groupBy({ it.first }, { it.second })
            .map { (server, topics) ->
                ServerWithTopics(server, topics.toSet())
            }
            .toSet()

    /**
     * Protocols with no matching AsyncProtocol entry are dropped, and duplicates collapse to one
     * while keeping first-seen order.
     */
    fun toProtocols(servers: Set<ServerWithTopics>): List<RalraroProtocol> =
        servers
            .map { it.server }
            .mapNotNull { server ->
                AsyncProtocol.entries.find { it.value == server.protocol }?.licenseProtocol
            }
            .toSet()
            .toList()
}
