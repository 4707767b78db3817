/*
 * Describes one async server, read from JSON, with its host, protocol, admin credentials and
 * optional client properties, and its companion picks the server a run should use. Resolution
 * first lists servers from the test config in TEST mode, or from the mock config loaded for the
 * spec file otherwise, and matches them by protocol, ignoring case. When the config has no match,
 * the specification's own servers are converted instead. For an explicit protocol with no spec
 * servers, the HOST_CONNECTION_STRING setting is the last resort. When nothing fits, a
 * ContractException is thrown whose message is tagged with the mode.
 */
package io.ralraro.async.config2

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.HOST_CONNECTION_STRING
import io.ralraro.async.constants.read
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.contract.Server
import io.ralraro.async.withTag
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientServerConfig(
    @param:JsonProperty("host") @field:JsonProperty("host") val host: String,
    @param:JsonProperty("protocol") @field:JsonProperty("protocol") val protocol: String,
    @param:JsonProperty("adminCredentials") @field:JsonProperty("adminCredentials") val adminProps: Map<String, Any> = emptyMap(),
    @param:JsonProperty("client") @field:JsonProperty("client") val client: AsyncClientProps? = null,
) {
    /**
     * Substitutes empty consumer and producer maps when no client block was given, and is left out
     * of JSON output.
     */
    @get:JsonIgnore
    val clientOrDefault: AsyncClientProps
        get() = client ?: AsyncClientProps()

    companion object ClientServerConfigFactory {
        private fun listServers(spec: AsyncSpec, mode: ExecutionMode, config: RalraroConfig): List<AsyncClientServerConfig> {
            return if (mode == ExecutionMode.TEST) AsyncTestConfig.load(config, spec.specFile).servers
            else AsyncMockConfig.loadFromSpec(config, spec.specFile).servers
        }

        // Falls back to the servers declared in the specification when the config has none for the protocol
        fun resolve(config: RalraroConfig, spec: AsyncSpec, protocol: String, mode: ExecutionMode): AsyncClientServerConfig {
            // Any exception, whether from loading the config or from a missing protocol match,
            // sends control to the specification's servers; the original error is not rethrown.
            return try {
                findByProtocol(listServers(spec, mode, config), protocol, mode, spec)
            } catch (e: Exception) {
                serverForProtocol(spec, protocol, mode)
            }
        }

        // Picks a server when no protocol is requested: the protocol of the spec's first server
        // steers the config lookup. For example, if the spec's first server is kafka and the
        // config lists an amqp entry and then a kafka one, the kafka entry is returned; if no
        // entry is kafka, the spec's first server itself is converted.
        fun resolveDefault(config: RalraroConfig, spec: AsyncSpec, mode: ExecutionMode): AsyncClientServerConfig {
            val specServers = spec.servers()
            // Loaded outside the try, so a failure to load the config propagates here instead of
            // falling back to the spec.
            val configs = listServers(spec, mode, config)
            val specProtocol = specServers.firstOrNull()?.protocol
            // With no spec servers, the first config entry is taken whatever its protocol.
            return if (specProtocol != null) {
                try {
                    findByProtocol(configs, specProtocol, mode, spec)
                } catch (e: Exception) {
                    if (specServers.isEmpty()) firstServer(configs, mode, spec)
                    else specServers.first().let { toClientConfig(it, it.protocol) }
                }
            } else firstServer(configs, mode, spec)
        }

        // An empty list means neither the config nor the spec yields a server, so this throws.
        private fun firstServer(servers: List<AsyncClientServerConfig>, mode: ExecutionMode, spec: AsyncSpec): AsyncClientServerConfig {
            return servers.firstOrNull() ?: throw ContractException(
                "No server configuration found in ${mode.name.lowercase()} config and no servers " +
                "defined in specification '${spec.specExecutionInfo.filePathFromConfig}'"
                        .withTag(mode)
            )
        }

        // Returns the first entry whose protocol matches, ignoring case; with duplicates, the
        // earlier entry wins.
        private fun findByProtocol(servers: List<AsyncClientServerConfig>, protocol: String, mode: ExecutionMode, spec: AsyncSpec): AsyncClientServerConfig {
            return servers.firstOrNull { it.protocol.equals(protocol, ignoreCase = true) } ?: throw ContractException(
                "No server configuration found for protocol '$protocol' in ${mode.name.lowercase()} " +
                "config for specification '${spec.specExecutionInfo.filePathFromConfig}'"
                        .withTag(mode)
            )
        }

        // Called only as the fallback of resolve. When spec servers exist, the first one matching
        // the protocol is converted. Otherwise a non-empty HOST_CONNECTION_STRING value becomes
        // the host, with no admin or client properties.
        private fun serverForProtocol(spec: AsyncSpec, protocol: String, mode: ExecutionMode): AsyncClientServerConfig {
            val specServers = spec.servers()
            return if (specServers.isEmpty()) {
                when {
                    read(HOST_CONNECTION_STRING).isNotEmpty() -> AsyncClientServerConfig(read(HOST_CONNECTION_STRING), protocol)
                    else -> throw ContractException(
                        "No server configuration found in ${mode.name.lowercase()} config and no servers " +
                        "defined in specification '${spec.specExecutionInfo.filePathFromConfig}' " + "for protocol '$protocol'".withTag(mode)
                    )
                }
            } else toClientConfig(findSpecServer(specServers, protocol, spec, mode), protocol)
        }

        // Throws instead of choosing another spec server when none matches the protocol.
        private fun findSpecServer(servers: List<Server>, protocol: String, spec: AsyncSpec, mode: ExecutionMode): Server =
            servers.firstOrNull { it.protocol.equals(protocol, ignoreCase = true) } ?: throw ContractException(
                "No server found for protocol '$protocol' in specification " + "'${spec.specExecutionInfo.filePathFromConfig}'".withTag(mode)
            )

        // Checks the protocol against the AsyncProtocol values, ignoring case, and stores the
        // enum's own spelling rather than the caller's. A null protocol never matches, so it
        // throws.
        private fun toClientConfig(server: Server, protocol: String?): AsyncClientServerConfig {
            val asyncProtocol = AsyncProtocol.entries.find { it.value.equals(protocol, ignoreCase = true) }
                ?: throw ContractException("Unsupported protocol: $protocol")
            return AsyncClientServerConfig(server.host, asyncProtocol.value)
        }
    }
}
