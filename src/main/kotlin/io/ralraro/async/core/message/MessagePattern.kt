/*
 * Describes one message as a headers pattern, a payload pattern and its named examples, and uses
 * them to validate incoming messages and to build outgoing ones. matches parses headers and
 * payload into Values, checks headers first and then payload, and returns the first failing
 * Result. When asked, it also requires the values to agree with a chosen example. generateExample
 * builds a MessageValue from an example when one is given and otherwise generates one from the
 * patterns.
 */
package io.ralraro.async.core.message

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.asString
import io.ralraro.async.avro.registry.AvroPattern
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value

data class MessagePattern(
    val name: String,
    val headersPattern: Pattern,
    val payloadPattern: Pattern,
    val examples: List<MessageExample>,
) {
    fun usesAvro(): Boolean = payloadPattern is AvroPattern

    fun matches(
        message: MessageValue,
        resolver: Resolver,
        example: MessageExample? = null,
        checkExamples: Boolean = false,
    ): Result {
        // Headers are serialized and re-parsed with ValueParser, so a header map becomes a JSON
        // object value that the headers pattern can match.
        val headersValue = ValueParser.parse(message.headers.asString())
        // A payload that cannot be decoded or parsed becomes a Failure instead of an exception,
        // with "" standing in for a null exception message.
        val payloadValue: Value = try {
            resolvePayload(message, resolver)
        } catch (e: Exception) {
            return Result.Failure("Failed to parse payload: ${e.message ?: ""}")
        }

        val headersResult = headersPattern.matches(headersValue, resolver)
        if (!headersResult.isSuccess()) {
            return headersResult
        }

        val payloadResult = payloadPattern.matches(payloadValue, resolver)
        if (!payloadResult.isSuccess()) {
            return payloadResult
        }

        // Example comparison runs only when an example is given and checkExamples is true. Passing
        // either one alone skips it.
        if (example != null && checkExamples) {
            val exampleHeadersResult = matchAgainst(ValueParser.parse(example.getValueMap().asString()), headersValue, resolver)
            if (!exampleHeadersResult.isSuccess()) return exampleHeadersResult

            val examplePayloadResult = matchAgainst(ValueParser.parse(example.getValueString()), payloadValue, resolver)
            if (!examplePayloadResult.isSuccess()) return examplePayloadResult
        }

        return Result.Success()
    }

    fun generateExample(
        resolver: Resolver,
        name: String,
        example: MessageExample? = null,
    ): MessageValue {
        return try {
            // With an example, its payload text is parsed through the payload pattern and its
            // headers are used as they are. Without one, both are generated from the patterns.
            val payload: Value = example?.let {
                payloadPattern.parse(example.value.payloadAsString(), resolver)
            } ?: run {
                payloadPattern.generate(resolver)
            }
            val headers: Map<String, Any> = example?.getValueMap() ?: run {
                // The generated headers Value is rendered with displayableValue and read back by
                // Jackson into a map. Any failure in generation is rethrown as ContractException.
                ObjectMapper().readValue(headersPattern.generate(resolver).displayableValue(), MutableMap::class.java)!! as Map<String, Any>
            }
            MessageValue(headers = headers, payload = payload, topic = name)
        } catch (e: Exception) {
            throw ContractException(e.message ?: "")
        }
    }

    fun findExample(name: String): MessageExample? {
        // Returns the first example with an equal name, so a duplicate name hides the later
        // entries. Examples loaded without a name match "".
        return examples.find { it.name == name }
    }

    private fun matchAgainst(
        expected: Value,
        actual: Value,
        resolver: Resolver,
    ): Result {
        // The expected example value becomes a pattern that matches it exactly, or else by type,
        // and that pattern checks the actual value.
        return expected.exactMatchElseType().matches(actual, resolver)
    }

    // An Avro payload pattern decodes a binary payload itself; other payloads are parsed from their text.
    private fun resolvePayload(
        message: MessageValue,
        resolver: Resolver,
    ): Value {
        return if (payloadPattern is AvroPattern) {
            val payloadText = (message.payload as? BinaryValue)?.let { payloadPattern.decodeBytes(it.byteArray) } ?: message.payloadAsString()
            payloadPattern.parse(payloadText, resolver)
        } else {
            ValueParser.parse(message.payloadAsString())
        }
    }
}
