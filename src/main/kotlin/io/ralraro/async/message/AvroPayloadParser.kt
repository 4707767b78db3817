/*
 * Turns a message's raw payload into values through the given Avro pattern: resolve parses the
 * binary payload with a resolver, toValue converts it to a JSON value, and parseMessage builds a
 * message response.
 */
package io.ralraro.async.message

import io.ralraro.async.avro.registry.AvroPattern
import io.ralraro.async.constants.newLine
import io.ralraro.async.debugLogWithTag
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value

/**
 * Decodes binary Avro payloads against the given schema.
 */
internal class AvroPayloadParser(private val avroPattern: AvroPattern) : MessageResolver {
    override fun resolve(messageValue: MessageValue, resolver: Resolver): Value {
        try {
            // The catch below takes any Throwable, Errors included, and turns it into a
            // ContractException.
            return avroPattern.parseBinary(messageValue.payload, resolver)
        } catch (t: Throwable) {
            val payloadAsString = messageValue.payloadAsString()
            val schemaRepresentation = avroPattern.codec.schema
            // The message embeds the full payload text, the codec schema and the cause's message,
            // each on its own line, and is logged at debug level before it is thrown.
            val exception = "Could not parse the payload '$payloadAsString' using the avro schema:${newLine}$schemaRepresentation. Reason/s:${newLine}${t.message}"
            debugLogWithTag(exception)
            throw ContractException(exception)
        }
    }

    /**
     * Unlike resolve, failures here and in parseMessage propagate unchanged.
     */
    override fun toValue(messageValue: MessageValue): Value {
        return avroPattern.toJsonValue(messageValue.payload)
    }

    override fun parseMessage(messageValue: MessageValue): MessageResponse {
        return avroPattern.toMessage(messageValue.payload)
    }
}
