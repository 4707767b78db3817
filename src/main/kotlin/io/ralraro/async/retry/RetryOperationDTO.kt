/*
 * Holds retry settings as Jackson reads them, with channel and messages left as unresolved
 * references.
 */
package io.ralraro.async.retry

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.annotation.JsonProperty

data class RetryOperationDTO(
    @JsonProperty("maxAttempts")
    val maxAttempts: Int,

    @JsonProperty("strategy")
    val strategy: RetryStrategy,

    @JsonProperty("channel")
    val channel: Reference,

    @JsonProperty("messages")
    val messages: List<Reference>
)
