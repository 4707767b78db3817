/*
 * Wraps a MessageValue for the API, exposing its headers, payload, topic, key and report
 * timestamp, and also keeping the headers as a parsed Value. The secondary constructor builds both
 * forms from one Value map, and toValue() turns the message into a JSON object.
 */
package io.ralraro.async.api

import io.ralraro.async.message.MessageValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

data class MessageValueDTO(
    private val messageValue: MessageValue,
    val parsedHeadersValue: Value
) {
    constructor(headers: Map<String, Value>, payload: Value) : this(
        messageValue = MessageValue(headers.toNativeMap(), payload),
        parsedHeadersValue = JSONObjectValue(headers)
    )

    val headers: Map<String, Any> = messageValue.headers
    val payload: Value = messageValue.payload
    val topic: String = messageValue.topic
    val key: Value? = messageValue.key
    /**
     * Read from the report metadata under TIMESTAMP, so this is null when that entry is absent.
     */
    val timestamp: Any? = messageValue.metadataForReport["TIMESTAMP"]

    companion object {
        // Entries whose native value is null are left out.
        private fun Map<String, Value>.toNativeMap(): Map<String, Any> {
            return this.mapNotNull { (key, value) -> value.toNativeValue()?.let { key to it } }.toMap()
        }
    }

    fun toStringLiteral(): String {
        return messageValue.toReport()
    }

    fun toValue(): JSONObjectValue {
        return JSONObjectValue(
            linkedMapOf(
                "header" to parsedHeadersValue,
                "payload" to payload
            ).also {
                if (topic.isNotBlank()) {
                    it["topic"] = StringValue(topic)
                }
                key?.let { k -> it["key"] = k }
                // The timestamp is stored as its string form, whatever its native type.
                timestamp?.let { ts -> it["timestamp"] = StringValue(ts.toString()) }
            }
        )
    }
}
