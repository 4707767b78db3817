/*
 * Models one Kafka record as a topic, a nullable key, a string value, string headers and an
 * offset, built directly or from a consumed ConsumerRecord. Equality and hashing skip the offset,
 * so a message read back matches the produced one when the other fields agree. The JSON helpers
 * render the headers alone, or wrap value and headers into one document, through a per-instance
 * indenting ObjectMapper.
 */
package io.ralraro.kafka.mock

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode

import io.ralraro.core.pattern.ContractException

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.Headers

/**
 * offset defaults to -1. The ConsumerRecord constructor takes the record's offset.
 */
data class KafkaMessage(
    val topic: String,
    val key: String?,
    val value: String,
    val headers: Map<String, String> = emptyMap(),
    val offset: Long = -1L
) {
    /**
     * Declared in the body, so it takes no part in the data-class equals, copy or toString.
     */
    private val objectMapper: ObjectMapper = ObjectMapper().apply {
        enable(SerializationFeature.INDENT_OUTPUT)
    }

    constructor(message: ConsumerRecord<String, String>) : this(
        topic = message.topic(),
        key = message.key(),
        value = message.value(),
        headers = extractHeadersAsMap(message.headers()),
        offset = message.offset()
    )

    // The offset is left out of hashing and equality
    override fun hashCode(): Int {
        // The sum of the field hashes, which stays consistent with equals because both use the
        // same four fields.
        return topic.hashCode() + (key?.hashCode() ?: 0) + value.hashCode() + headers.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (other !is KafkaMessage) return false
        return topic == other.topic && key == other.key && value == other.value && headers == other.headers
    }

    fun headersAsJsonString(): String {
        return objectMapper.writeValueAsString(headers)
    }

    /**
     * Example: value [1,2] with headers {a=b} gives {"payload":[1,2],"headers":{"a":"b"}},
     * indented. A scalar value such as 5 throws ContractException.
     */
    fun messageJsonWithPayloadAndHeaders(): String {
        val payloadNode: JsonNode = objectMapper.readTree(value)
        val headersNode = objectMapper.readTree(headersAsJsonString()) as ObjectNode
        val combinedNode: ObjectNode = objectMapper.createObjectNode()
        val payload: JsonNode
        val prefixKey: String
        when (payloadNode) {
            is ObjectNode -> {
                prefixKey = "payload"
                payload = payloadNode
            }
            is ArrayNode -> {
                prefixKey = "payload"
                payload = payloadNode
            }
            else -> throw ContractException("Payload should be either an object or array")
        }
        combinedNode.set<JsonNode>(prefixKey, payload)
        combinedNode.set<JsonNode>("headers", headersNode)

        return objectMapper.writeValueAsString(combinedNode)
    }


    /**
     * Uses a fresh ObjectMapper without INDENT_OUTPUT, so the output stays on one line.
     */
    fun headersAsJSONStringWithoutIndentation(): String {
        return ObjectMapper().writeValueAsString(headers)
    }
}

fun extractHeadersAsMap(headers: Headers): Map<String, String> {
    // Values are decoded as UTF-8. A repeated key keeps its last value, and no headers gives an
    // empty map.
    return headers.takeIf { it.iterator().hasNext() }?.associate { header ->
        val value = String(header.value(), Charsets.UTF_8)
        header.key() to value
    } ?: emptyMap()
}
