/*
 * Pairs a message name with header and payload patterns and its examples, so messages can be
 * generated and received ones checked. generateExample generates headers from their pattern, reads
 * that output back as a JSON map and uses the example name as the topic. matchExample parses the
 * actual headers and payload into values and checks them against the patterns, headers first. It
 * returns the first failing Result and compares against example values only when asked.
 */
package io.ralraro.async.core.message.value

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.asString
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

data class MessagePattern(
    val name: String,
    val headersPattern: Pattern,
    val payloadPattern: Pattern,
    val examples: List<MessageExample>,
) {

    fun generateExample(resolver: Resolver, exampleName: String): MessageValue {
        return try {
            // The generated headers must display as a JSON object; otherwise readValue throws, and
            // the catch turns that into a ContractException.
            val headers = ObjectMapper().readValue(headersPattern.generate(resolver).displayableValue(), Map::class.java) as Map<String, Any>
            val payload = payloadPattern.generate(resolver)

            return MessageValue(headers = headers, payload = payload, topic = exampleName)
        } catch (e: Exception) {
            throw ContractException(errorMessage = e.message ?: "")
        }
    }

    fun findExample(name: String): MessageExample? {
        return examples.find { it.name == name }
    }

    fun matchExample(message: MessageValue, resolver: Resolver, example: MessageExample? = null, matchExampleValues: Boolean = false): Result {
        val actualHeaders = parseValue(message.headers.asString())
        val actualPayload = parseValue(message.payloadAsString())

        val headersMatch = headersPattern.matches(actualHeaders, resolver)
        if (!headersMatch.isSuccess()) return headersMatch

        val payloadMatch = payloadPattern.matches(actualPayload, resolver)
        if (!payloadMatch.isSuccess()) return payloadMatch

        // Value comparison needs both an example and matchExampleValues set to true; an example
        // passed with the flag false gets only the pattern checks.
        if (example == null || !matchExampleValues) return Result.Success()

        val exampleHeaders = parseValue(example.asMap().asString())
        val headerValueMatch = matchValues(exampleHeaders, actualHeaders, resolver)
        if (!headerValueMatch.isSuccess()) return headerValueMatch

        val examplePayload = parseValue(example.displayValue())
        val payloadValueMatch = matchValues(examplePayload, actualPayload, resolver)
        if (!payloadValueMatch.isSuccess()) return payloadValueMatch

        return Result.Success()
    }

    private fun matchValues(expected: Value, actual: Value, resolver: Resolver): Result {
        return expected.exactMatchElseType().matches(actual, resolver)
    }

}
