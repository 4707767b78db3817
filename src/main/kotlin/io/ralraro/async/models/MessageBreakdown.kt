/*
 * Holds one message's topic, payload and headers, plus an error text and a skip flag, and renders
 * the payload and headers together as one indented JSON document.
 */
package io.ralraro.async.models

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.pattern.ContractException

data class MessageBreakdown(val topic: String, val payload: String, val headers: Map<String, String> = emptyMap(), val errorMessage: String = "", val isSkipped: Boolean = false) {
    /**
     * This indenting mapper does both the parsing and the rendering, and each instance builds its
     * own.
     */
    private val objectMapper = ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)

    companion object {
        // The breakdown it builds has a blank error and is not skipped.
        fun from(kafkaMessage: KafkaMessage) = MessageBreakdown(
            kafkaMessage.topic,
            kafkaMessage.payload,
            kafkaMessage.headers
        )
    }

    fun messageJsonWithPayloadAndHeaders(): String {
        val payloadNode = objectMapper.readTree(payload)
        // A map of strings always serialises to a JSON object, so this cast holds.
        val headersNode = objectMapper.readTree(headersAsJsonString()) as ObjectNode
        val combinedNode = objectMapper.createObjectNode()
        // Scalar payloads such as 42 or "text" are rejected with a ContractException.
        when (payloadNode) {
            is ObjectNode, is ArrayNode -> combinedNode.set<JsonNode>("payload", payloadNode)
            else -> throw ContractException("Payload should be either an object or array")
        }
        combinedNode.set<JsonNode>("headers", headersNode)
        return objectMapper.writeValueAsString(combinedNode)
    }

    private fun headersAsJsonString(): String {
        return objectMapper.writeValueAsString(headers)
    }

    /**
     * A skipped message never counts as an error, even when errorMessage is set.
     */
    fun hasError() = errorMessage.isNotBlank() && !isSkipped
}
