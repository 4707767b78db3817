package io.ralraro.async.v3.spec

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.models.MessageData
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * One operation of a spec: the message on its channel and, for a request, the reply expected on
 * replyChannel. Correlation id locations are runtime expressions such as
 * "$message.header#/correlationId".
 */
data class AsyncOperationPattern(
    val channel: String,
    val action: AsyncAction,
    val messagePattern: MessagePattern,
    val replyMessagePattern: MessagePattern? = null,
    val replyChannel: String? = null,
    val correlationIdLocation: String? = null,
    val replyCorrelationIdLocation: String? = null
)

/**
 * Throws ContractException when the payload and headers do not match the operation on the topic.
 * A SEND message may also be the reply of an operation whose replyChannel is the topic.
 */
fun checkIfValidPayload(
    operationPatterns: List<AsyncOperationPattern>,
    topic: String,
    payload: String,
    headers: Map<String, String>,
    action: AsyncAction,
    resolver: Resolver,
    exampleName: String
) {
    val messagePattern = operationPatterns.firstOrNull { it.channel == topic && it.action == action }?.messagePattern
        ?: operationPatterns.firstOrNull { action == AsyncAction.SEND && it.replyChannel == topic }?.replyMessagePattern
        ?: throw ContractException("No $action operation found for topic $topic used in the example $exampleName")

    val parsedValue = try {
        messagePattern.parse(MessageData(payload, ObjectMapper().writeValueAsString(headers)), resolver)
    } catch (e: Throwable) {
        throw ContractException("Error parsing the message for topic $topic in the example $exampleName: ${e.message}")
    }

    val result = messagePattern.matches(parsedValue, resolver).breadCrumb(topic)
    if (result is Result.Failure)
        throw ContractException("The message for topic $topic in the example $exampleName is invalid:${System.lineSeparator()}${result.reportString()}")
}

/**
 * Reads the correlation id from the headers at a "$message.header#/a/b" location; null when the
 * location is absent, points elsewhere, or finds nothing.
 */
fun correlationIdFrom(headers: Map<String, JsonElement>?, location: String?): String? {
    if (location == null || !location.startsWith("\$message.header")) return null
    val value = location.substringAfter("#", "").split("/").filter { it.isNotEmpty() }
        .fold(JsonObject(headers.orEmpty()) as JsonElement?) { node, key -> (node as? JsonObject)?.get(key) }
    return (value as? JsonPrimitive)?.content ?: value?.toString()
}
