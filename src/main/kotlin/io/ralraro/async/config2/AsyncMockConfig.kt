/*
 * Models the async mock configuration, made up of the in-memory broker, the servers and the schema
 * registry, and builds it from the stub config that RalraroConfig holds for an AsyncAPI spec. A
 * shared weak map remembers, for each RalraroConfig, the broker host, port and protocol recorded
 * by pointAt. loadFromSpec reads that map, so pointAt must run first for the override to apply.
 * The override rewrites the raw map through loadForLocalhost, which parses it into the data class
 * and converts it back to a map before the final parse.
 */
package io.ralraro.async.config2

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.consoleLogWithTag
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File
import java.util.Collections
import java.util.WeakHashMap

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncMockConfig(
    @param:JsonProperty("inMemoryBroker") @field:JsonProperty("inMemoryBroker") val inMemoryBroker: InMemoryBrokerMockConfig? = null,
    @param:JsonProperty("servers") @field:JsonProperty("servers") val servers: List<AsyncClientServerConfig> = emptyList(),
    @param:JsonProperty("schemaRegistry") @field:JsonProperty("schemaRegistry") val schemaRegistryProps: SchemaRegistryProps? = null,
) {
    /**
     * Converts back to a plain map with the shared mapper, so that overridden values can go
     * through parseConfig again.
     */
    private fun toPropsMap(): Map<String, Any> = mapper.convertValue(this, mapType)

    companion object MockConfigFactory {
        private val mapper: ObjectMapper = ObjectMapper().registerKotlinModule()

        private val mapType: JavaType = mapper.typeFactory.constructType(object : TypeReference<Map<String, Any>>() {})

        // The broker a mock's config is pointed at (host, port, protocol), set by AsyncMock's broker starts
        private val brokers: MutableMap<RalraroConfig, Triple<String, Int, String>> = Collections.synchronizedMap(WeakHashMap())

        // Returns the same config so calls can chain; the weak keys let an entry go once its
        // config is no longer reachable.
        fun pointAt(config: RalraroConfig, host: String, port: Int, protocol: String): RalraroConfig =
            config.also { brokers[it] = Triple(host, port, protocol) }

        fun loadFromSpec(config: RalraroConfig, specFile: File): AsyncMockConfig {
            return try {
                // With no stub config for the spec, an empty map is used, which yields all
                // defaults unless a broker was recorded.
                val configMap = (config.stubConfigFor(specFile, SpecType.ASYNCAPI)?.resolvedConfig() ?: emptyMap())
                    .let { map -> brokers[config]?.let { (host, port, protocol) -> loadForLocalhost(map, port, protocol, host) } ?: map }
                parseConfig(configMap).getOrThrow()
            } catch (e: Throwable) {
                val errorMessage = "Failed to parse async mock configuration for spec '${specFile.path}' from the Ralraro configuration. ${e.message}"
                consoleLogWithTag(errorMessage)
                throw ContractException(errorMessage)
            }
        }

        // Puts a server at host:port (localhost by default) for the protocol first and points the in-memory broker there
        fun loadForLocalhost(map: Map<String, Any?>, port: Int, protocol: String, host: String = "localhost"): Map<String, Any?> {
            // A map that fails to parse is replaced by defaults, so its contents are discarded.
            val config = parseConfig(map).getOrElse { AsyncMockConfig() }

            val startConfig = config.servers.firstOrNull { it.protocol.equals(protocol, ignoreCase = true) }
            // Drops any server already at the target address so that it is not listed twice. For
            // example, with localhost, port 9092 and kafka, the servers [kafka at other:1, amqp at
            // localhost:9092] become [kafka at localhost:9092 carrying other:1's admin and client
            // props, kafka at other:1].
            val filteredServers = config.servers.filter { it.host != "$host:$port" }
            val startServer = AsyncClientServerConfig("$host:$port", protocol, startConfig?.adminProps ?: emptyMap(), startConfig?.client)
            val updatedServers = listOf(startServer) + filteredServers

            // distinct relies on data-class equality, so only exact duplicates are removed.
            return config.copy(
                inMemoryBroker = (config.inMemoryBroker ?: InMemoryBrokerMockConfig()).copy(host = host, port = port),
                servers = updatedServers.distinct()
            ).toPropsMap()
        }

        // Wraps conversion errors in a Result so each caller chooses between throwing and falling
        // back to defaults.
        private fun parseConfig(map: Map<String, Any?>): Result<AsyncMockConfig> {
            return runCatching { mapper.convertValue(map, AsyncMockConfig::class.java) }
        }
    }
}
