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
     * Only the first operation's protocol drives resolution; any further operations on the channel
     * are ignored.
     */
    private fun resolveOne(spec: AsyncSpec, serverName: String, config: RalraroConfig, mode: ExecutionMode): Server {
        val operations = spec.serversForChannel(serverName)
        return if (operations.isEmpty())
            // With no operations on the channel the config default applies, and its host fills
            // both of the first two Server arguments.
            AsyncClientServerConfig.resolveDefault(config, spec, mode)
                .let { Server(it.host, it.host, it.protocol) }
        else
            try {
                AsyncClientServerConfig
                    .resolve(config, spec, operations.first().protocol, mode)
                    .let { Server(it.host, it.host, it.protocol) }
            } catch (e: Exception) {
                // fall back to the first declared server when it cannot be resolved
                operations.first()
            }
    }

    fun resolveFromSource(spec: AsyncSpec, source: Operation, config: RalraroConfig, mode: ExecutionMode): Server {
        // The channel address is used as the serverName lookup key.
        return resolveOne(spec, source.channelAddress, config, mode)
    }

    fun resolveName(
        spec: AsyncSpec,
        serverName: String,
        config: RalraroConfig,
        mode: ExecutionMode
    ): String = resolveOne(spec, serverName, config, mode).host

    // groups the requested names by the server they resolve to
    @Synchronized
    fun resolveAll(spec: AsyncSpec, names: Set<String>, config: RalraroConfig, mode: ExecutionMode): Set<ServerWithTopics> =
        names.flatMap { serverName ->
            val operations = spec.serversForChannel(serverName)
            if (operations.isEmpty()) {
                val resolved = AsyncClientServerConfig.resolveDefault(config, spec, mode)
                listOf(ServerWithFeatureMetadata(resolved.protocol, resolved.host, spec.featureMetadata) to serverName)
            } else {
                // Unlike resolveOne, every operation on the channel is resolved here, so one name
                // can join several servers.
                operations.map { operation ->
                    val host = try {
                        // The protocol always comes from the operation and only the host is
                        // replaced by the configured one. A failed lookup keeps the operation's
                        // own host.
                        AsyncClientServerConfig.resolve(config, spec, operation.protocol, mode).host
                    } catch (e: Exception) {
                        operation.host
                    }
                    ServerWithFeatureMetadata(operation.protocol, host, spec.featureMetadata) to serverName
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
