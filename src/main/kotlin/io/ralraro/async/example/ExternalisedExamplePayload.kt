/*
 * One message of an example: its topic and payload, with optional headers and key, bound to JSON
 * through constructor parameter names.
 */
package io.ralraro.async.example

import com.fasterxml.jackson.annotation.JsonProperty

data class ExternalisedExamplePayload(
    @param:JsonProperty("topic") val topic: String,
    @param:JsonProperty("payload") val payload: Any,
    @param:JsonProperty("headers") val headers: Map<String, Any> = emptyMap(),
    @param:JsonProperty("key") val key: Any? = null
)
