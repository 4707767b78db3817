package io.ralraro.async.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One publish payload paired with any number of subscribe payloads, each kept as raw JSON.
 */
@Serializable
data class RequestReplyExternalisedExample(
    val publish: ExamplePayload,
    val subscribe: List<ExamplePayload>
) {
    @Serializable
    data class ExamplePayload(val topic: String, val payload: JsonElement)
}
