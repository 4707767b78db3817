/*
 * Builds the async test settings for one spec from the Ralraro configuration. load finds the
 * spec's ASYNCAPI test entry and takes its resolved map. A Jackson mapper with the Kotlin module
 * turns that map into this data class, and keys that are absent take their constructor defaults.
 * Any failure is logged and rethrown as ContractException naming the spec path.
 */
package io.ralraro.async.config2

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.RALRARO_ASYNC_REPLY_TIMEOUT
import io.ralraro.async.constants.RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * Unknown keys are skipped so extra settings don't fail conversion. Defaults read system
 * properties for each instance, and a missing or non-numeric value falls back to 10000 and 0.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncTestConfig(
    @JsonProperty("replyTimeout")
    val replyTimeout: Long = System.getProperty(RALRARO_ASYNC_REPLY_TIMEOUT)?.toLongOrNull() ?: 10000L,

    @JsonProperty("subscriberReadinessWaitTime")
    val subscriberReadinessWaitTime: Long = System.getProperty(RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY)?.toLongOrNull() ?: 0L,

    @JsonProperty("servers")
    val servers: List<AsyncClientServerConfig> = emptyList(),

    @JsonProperty("schemaRegistry")
    val schemaRegistry: SchemaRegistryProps? = null,
) {
    companion object {
        /**
         * The Kotlin module lets Jackson call the primary constructor, so keys that are left out
         * keep their default values.
         */
        private val objectMapper = ObjectMapper().registerKotlinModule()

        fun load(config: RalraroConfig, specFile: File): AsyncTestConfig {
            return try {
                // With no async test entry for this spec the map is empty, so every field takes
                // its default.
                val resolved = config.testConfigFor(specFile, SpecType.ASYNCAPI)?.resolvedConfig().orEmpty()
                // getOrThrow rethrows the conversion error so the catch below reports it together
                // with the spec path.
                convert(resolved).getOrThrow()
            } catch (t: Throwable) {
                // Throwable is caught, so failures in the config lookup end up here as well as
                // conversion errors, and the original message is appended.
                val error = "Failed to parse async test configuration for spec '${specFile.path}' from the Ralraro configuration. ${t.message}"
                consoleLogWithTag(error)
                throw ContractException(error)
            }
        }

        private fun convert(map: Map<String, Any?>): Result<AsyncTestConfig> {
            // runCatching wraps any mapping exception in a failed Result instead of letting it
            // propagate.
            return runCatching { objectMapper.convertValue(map, AsyncTestConfig::class.java) }
        }
    }

    /**
     * The output labels the registry field schemaRegistryProps, which differs from the property
     * name.
     */
    override fun toString(): String {
        return "AsyncTestConfig(replyTimeout=$replyTimeout, subscriberReadinessWaitTime=$subscriberReadinessWaitTime, servers=$servers, schemaRegistryProps=$schemaRegistry)"
    }
}
