/*
 * Holds the optional log directory, host and port of an in-memory broker mock, read from JSON.
 */
package io.ralraro.async.config2

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * JSON keys that are not listed below are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class InMemoryBrokerMockConfig(
    @JsonProperty("logDir") val logDir: String? = null,
    @JsonProperty("host") val host: String? = null,
    @JsonProperty("port") val port: Int? = null
)
