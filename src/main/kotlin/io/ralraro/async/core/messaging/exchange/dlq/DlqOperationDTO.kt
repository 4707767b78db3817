/*
 * Jackson-bound shape of a DLQ definition: a channel reference, message references and a wait time
 * in seconds. Annotations sit on both the constructor parameter and the field.
 */
package io.ralraro.async.core.messaging.exchange.dlq

import com.asyncapi.schemas.asyncapi.Reference
import com.fasterxml.jackson.annotation.JsonProperty

data class DlqOperationDTO(
    @param:JsonProperty("channel")
    @field:JsonProperty("channel")
    val channel: Reference,
    @param:JsonProperty("messages")
    @field:JsonProperty("messages")
    val messages: List<Reference>,
    @param:JsonProperty("waitTimeInSeconds")
    @field:JsonProperty("waitTimeInSeconds")
    val waitTimeInSeconds: Int,
)
