/*
 * Holds a serializable example pairing one publish payload with a list of subscribe payloads, each
 * a topic, a JSON body and optional JSON headers.
 */
package io.ralraro.async.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Only name may be left out when decoding; subscribe must be present but may be an empty list.
 */
@Serializable
data class RequestReplyExternalisedExample(
    val publish: ExamplePayload,
    val subscribe: List<ExamplePayload>,
    val name: String? = null,
) {
    /**
     * Missing headers decode as null, which headersAsJsonString treats as an empty map.
     */
    @Serializable
    data class ExamplePayload(
        val topic: String,
        val payload: JsonElement,
        val headers: Map<String, JsonElement>? = null,
    ) {
        // A string header keeps its text; any other value becomes its JSON text.
        fun headersAsJsonString(): Map<String, String> =
            headers.orEmpty().mapValues { (_, value) -> (value as? JsonPrimitive)?.takeIf { it.isString }?.content ?: value.toString() }
    }
}
