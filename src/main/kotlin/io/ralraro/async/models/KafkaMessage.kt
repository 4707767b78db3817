/*
 * Models a Kafka message as a topic, a text payload and string headers, built either directly or
 * from a consumer record through extractHeadersAsMap. Two messages are compared by topic, parsed
 * payload value and header values with spaces ignored.
 */
package io.ralraro.async.models

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.Value
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.Headers

data class KafkaMessage(
    val topic: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap(),
    val isBinary: Boolean = false
){
    /**
     * Header values are decoded as UTF-8; the record key is not kept; isBinary stays false.
     */
    constructor(message: ConsumerRecord<String, String>) : this(
        message.topic(),
        message.value(),
        extractHeadersAsMap(message.headers())
    )

    /**
     * Each header value that parses as a JSON object becomes a Map; any other value, such as plain
     * text, an array or invalid JSON, is kept as the raw string.
     */
    fun parsedHeaders(): Map<String, Any> {
        val objectMapper = ObjectMapper()
        return headers.mapValues {
            try {
                objectMapper.readValue(it.value, Map::class.java)!!
            } catch (e: Exception) {
                it.value
            }
        }
    }

    /**
     * Only this message's headers are checked, so extra headers on the other message still match,
     * e.g. {"a":"1 2"} equals {"a":"12","b":"x"}; a key missing there compares to null and fails.
     */
    fun equalTo(message: KafkaMessage): Boolean {
        val thisHeaders: Map<String, Value> =
            parsedJSONObject(ObjectMapper().writeValueAsString(this.headers)).jsonObject
        val otherHeaders: Map<String, Value> =
            parsedJSONObject(ObjectMapper().writeValueAsString(message.headers)).jsonObject
        // Header values are compared with all spaces removed
        val headersMatch = thisHeaders.entries.all {
            it.value.toStringLiteral().replace(" ", "") == otherHeaders[it.key]?.toStringLiteral()?.replace(" ", "")
        }
        return (this.topic == message.topic) && (parsedValue(this.payload) == parsedValue(message.payload)) && headersMatch
    }
}

/**
 * Headers with a null value become empty strings, and for duplicate keys associate keeps the last
 * value.
 */
fun extractHeadersAsMap(headers: Headers): Map<String, String> =
    if (!headers.iterator().hasNext()) emptyMap()
    else headers.associate { it.key() to (it.value()?.let { value -> String(value, Charsets.UTF_8) } ?: "") }
