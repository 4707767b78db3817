/*
 * MessageValue holds one message (headers, payload, topic and extra metadata) and checks it
 * against message schemas. matchPattern and the two selection methods all delegate to each
 * pattern's matchExample. The selection methods also skip operations on other topics, collect a
 * report for each schema failure, and throw MismatchException carrying those reports when nothing
 * matches. payloadAsString and headersAsStrings share valueToString, and formatPrettyPrint builds
 * on payloadAsString. resolve rewrites Avro binary payloads as JSON for reports.
 */
package io.ralraro.async.core.message.value

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.internal.exception.MismatchException
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.example.ExternalisedExamplePayload
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.async.core.withTag
import io.ralraro.async.avro.registry.AvroPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value
import java.time.Instant

/**
 * topic defaults to an empty string, so a message built without one only matches operations whose
 * topic is also empty. additionalMetadata takes no part in matching or printing.
 */
data class MessageValue(
    val headers: Map<String, Any>,
    val payload: Any,
    val topic: String = "",
    val additionalMetadata: Map<String, Any> = emptyMap()
) {
    /**
     * Matches this message value against the given message patterns.
     *
     * @param patterns List of message patterns to match against
     * @param resolver Resolver for pattern resolution
     * @return The matching message pattern if found
     * @throws ContractException if no matching pattern is found
     */
    fun matchPattern(patterns: List<MessagePattern>, resolver: Resolver, executionMode: ExecutionMode, example: String? = null): MessagePattern {
        // Patterns are tried in list order and the search stops at the first success, so when
        // several patterns match, the earlier one is returned.
        val matchingPattern = patterns.firstOrNull { pattern ->
            val matchResult = pattern.matchExample(this, resolver)

            matchResult.isSuccess()
        }


        return matchingPattern ?: run {
            // Without an example, the message embeds this data class's generated toString, which
            // lists headers, payload, topic and additionalMetadata.
            val errorMessage = if(example != null) "No matching pattern found for example '$example'. Please provide a schema valid example."
            else "No matching pattern found for message:${newLine}${this}"
            // Only in TEST mode is the error also logged to the console before the throw; other
            // modes just throw.
            if (executionMode == ExecutionMode.TEST) {
                consoleLogWithTag(errorMessage, executionMode)
            }
            throw ContractException(errorMessage.withTag(executionMode))
        }
    }

    fun selectMatchingMessage(
        operationExchanges: List<OperationExchange>,
        resolver: Resolver
    ): OperationExchange {
        // Only exchanges on the same topic whose schema check fails add a reason. If no exchange
        // uses this topic, the exception carries an empty list.
        val failureReasons = mutableListOf<String>()

        // filter checks every exchange rather than stopping at the first match, so all schema
        // failures on the topic are reported.
        val matches = operationExchanges.filter { exchange ->
            if(exchange.operation.topic != this.topic) {
                false
            } else {
                val result = exchange.operation.messagePattern.matchExample(
                    this,
                    resolver,
                    exchange.operation.messageExample
                )

                if (!result.isSuccess()) {
                    failureReasons.add("The message did not match the schema of '${exchange.operation.name}', Reason:${newLine}${result.reportString()}")
                }

                result.isSuccess()
            }
        }

        // For example, if exchanges A and B both match and only B has a messageExample, B is
        // returned even though A comes first.
        if (matches.isEmpty()) {
            throw MismatchException("No match found for the message received on the request topic '$topic'.", failureReasons)
        }

        // Prefer a match that carries a message example
        return matches.firstOrNull { exchange ->
            exchange.operation.messageExample != null
        } ?: matches.first()
    }

    /**
     * This does the same as selectMatchingMessage but reads each operation through
     * operationSelector. The selector runs again in the preference step, so it must return the
     * same operation for an exchange every time.
     */
    fun selectMatchingMessageBy(
        operationExchanges: List<OperationExchange>,
        resolver: Resolver,
        operationSelector: (OperationExchange) -> Operation
    ): OperationExchange {
        val failureReasons = mutableListOf<String>()

        val matches = operationExchanges.filter { exchange ->
            val operation = operationSelector(exchange)

            if(operation.topic != this.topic) {
                false
            } else {
                val result = operation.messagePattern.matchExample(
                    this,
                    resolver,
                    operation.messageExample
                )

                if (!result.isSuccess()) {
                    failureReasons.add("The message did not match the schema of '${operation.name}', Reason:${newLine}${result.reportString()}")
                }

                result.isSuccess()
            }
        }

        // The wording differs from selectMatchingMessage, which says "request topic".
        if (matches.isEmpty()) {
            throw MismatchException("No match found for the message received on the topic '$topic'.", failureReasons)
        }

        // Prefer a match that carries a message example
        return matches.firstOrNull { exchange ->
            operationSelector(exchange).messageExample != null
        } ?: matches.first()
    }

    /**
     * Converts the payload to a String representation.
     */
    fun payloadAsString(): String {
        return valueToString(payload)
    }

    /**
     * Converts all headers to String representation.
     */
    fun headersAsStrings(): Map<String, String> {
        return headers.mapValues { (_, value) -> valueToString(value) }
    }

    /**
     * Formats the message value for pretty printing,
     * including timestamp, payload, and headers.
     */
    fun formatPrettyPrint(
        includeTimestamp: Boolean = true,
        metadata: PrettyPrintMetadata = PrettyPrintMetadata(),
    ): String {
        val builder = StringBuilder()
        val timestampLabel = metadata.timestampKey
        val payloadLabel = metadata.payloadKey
        val headersLabel = metadata.headersKey

        if (includeTimestamp) {
            builder.append("$timestampLabel: ${Instant.now()}$newLine")
        }
        // If parsedJSON throws, for any Throwable, the raw payload string is printed instead of
        // the reformatted JSON.
        val formattedPayload = try {
            parsedJSON(payloadAsString()).toStringLiteral()
        } catch (_: Throwable) {
            payloadAsString()
        }
        builder.append("$payloadLabel: $formattedPayload$newLine")
        // Headers are printed with the map's own toString, not through valueToString as the
        // payload is.
        builder.append("$headersLabel: $headers")

        return builder.toString()
    }

    /**
     * The message as its pattern reads it, for reports: an Avro binary payload becomes its JSON
     * value; any other payload stays as it is.
     */
    fun resolve(pattern: MessagePattern): MessageValue {
        // Both casts must succeed. Any other pattern or payload type returns this same instance
        // unchanged.
        val avroPattern = pattern.payloadPattern as? AvroPattern ?: return this
        val binaryPayload = payload as? BinaryValue ?: return this
        return copy(payload = avroPattern.toJsonValue(binaryPayload))
    }

    /**
     * A String is returned as is, a Value is rendered with toStringLiteral, and anything else goes
     * through asString.
     */
    private fun valueToString(value: Any): String =
        when (value) {
            is String -> value
            is Value -> value.toStringLiteral()
            else -> value.asString()
        }

    companion object {

        fun fromPayload(payload: ExternalisedExamplePayload?): MessageValue? {
            // A null example yields a null message. Otherwise additionalMetadata stays at its
            // empty default.
            if (payload == null) return null
            return MessageValue(
                headers = payload.headers,
                payload = payload.payload,
                topic = payload.topic,
            )
        }
    }
}
