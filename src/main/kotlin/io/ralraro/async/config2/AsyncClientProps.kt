/*
 * Holds the consumer and producer property maps read from JSON under those keys; each defaults to
 * empty and any other key is ignored.
 */
package io.ralraro.async.config2

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientProps(
    @param:JsonProperty("consumer") @field:JsonProperty("consumer") val consumerProps: Map<String, Any> = emptyMap(),
    @param:JsonProperty("producer") @field:JsonProperty("producer") val producerProps: Map<String, Any> = emptyMap(),
)
