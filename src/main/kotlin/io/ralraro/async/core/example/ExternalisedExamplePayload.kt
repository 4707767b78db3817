/*
 * Holds one side of an example: its topic, a payload of any JSON shape, and headers defaulting to
 * empty.
 */
package io.ralraro.async.core.example

import com.fasterxml.jackson.annotation.JsonProperty

data class ExternalisedExamplePayload(
    @JsonProperty("topic")
    val topic: String,
    @JsonProperty("payload")
    val payload: Any,
    @JsonProperty("headers")
    val headers: Map<String, Any> = emptyMap(),
)
