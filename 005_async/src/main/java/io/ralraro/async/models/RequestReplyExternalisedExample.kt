package io.ralraro.async.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Both keys are required when decoding; neither has a default.
 */
@Serializable
data class RequestReplyExternalisedExample(
    val publish: ExamplePayload,
    val subscribe: List<ExamplePayload>,
) {
    /**
     * Payload stays raw JSON, so any shape decodes.
     */
    @Serializable
    data class ExamplePayload(
        val topic: String,
        val payload: JsonElement,
    )
}
