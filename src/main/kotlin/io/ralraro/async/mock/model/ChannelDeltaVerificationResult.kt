/*
 * Holds the pass/fail outcome of comparing expected and actual delta counts for one channel.
 */
package io.ralraro.async.mock.model

import com.fasterxml.jackson.annotation.JsonProperty

data class ChannelDeltaVerificationResult(
    @JsonProperty("success") val success: Boolean,
    @JsonProperty("topic") val channel: String,
    @JsonProperty("expectedCount") val expectedDeltaCount: Int,
    @JsonProperty("actualCount") val actualDeltaCount: Int,
    @JsonProperty("errors") val errors: List<String> = emptyList()
)
