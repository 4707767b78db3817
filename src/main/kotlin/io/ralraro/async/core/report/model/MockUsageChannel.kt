/*
 * One channel entry in a mock usage report. An empty operation is left out of the output, and
 * messageCount can be zero for a placeholder-only topic.
 */
package io.ralraro.async.core.report.model

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty

data class MockUsageChannel(
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty("operation")
    val operation: String = "",
    @JsonProperty("name")
    val name: String,
    @JsonProperty("action")
    val action: String,
    @JsonProperty("messageCount")
    val messageCount: Int,
)
