/*
 * Pairs an optional payload pattern with an optional headers pattern to handle one message shape.
 * parse turns raw message data into a MessageValue, and matches checks such a value, merging any
 * failures under PAYLOAD or HEADERS breadcrumbs. parseToType, newBasedOn and negativeBasedOn each
 * build new MessagePatterns. The last two vary only the payload and reuse the same headers
 * pattern. generate rewrites an example's payload from the payload pattern.
 */
package io.ralraro.async.patterns

import io.ralraro.async.models.MessageData
import io.ralraro.async.models.MessageExample
import io.ralraro.async.models.MessageValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

class MessagePattern(
        val payloadPattern: Pattern? = null,
        val headersPattern: Pattern? = null,
) {
    fun parse(message: MessageData, resolver: Resolver): MessageValue {
        // With no payload pattern, the payload value stays null.
        val payloadValue = payloadPattern?.parse(message.payload, resolver)

        // Headers are parsed only when a headers pattern exists, and empty header data yields an
        // empty object.
        val headersValue: JSONObjectValue? = headersPattern?.let {
            if(message.headers.isEmpty()) {
                JSONObjectValue()
            } else {
                // This cast throws unless the headers pattern is a JSONObjectPattern.
                val headerValuePatterns = (headersPattern as JSONObjectPattern).pattern
                val properHeaders = message.headers.let {
                    // The raw headers are read as a JSON object, and each value is reduced to its
                    // string literal before the per-key parsing.
                    parsedJSONObject(it).jsonObject.mapValues { (_, value) -> value.toStringLiteral() }
                }

                JSONObjectValue(properHeaders.entries.associate { (key, value) ->
                    val actualKey = headerValuePatterns.searchForMandatoryAndOptionalKey(key)
                    key to if( actualKey != null) {
                        headerValuePatterns.getValue(actualKey).parse(value, resolver)
                    } else {
                        // A header the pattern doesn't declare is kept as a plain string rather
                        // than rejected.
                        StringValue(value)
                    }
                })
            }
        }

        return MessageValue(payloadValue, headersValue)
    }

    /**
     * Returns the key itself or null, so lookups can be chained with the elvis operator.
     */
    private fun <T> Map<T, *>.keyIfInMap(key: T) = if(containsKey(key)) key else null

    // Optional keys are stored with a trailing "?"
    private fun Map<String, Pattern>.searchForMandatoryAndOptionalKey(key: String) =
        keyIfInMap(key) ?: keyIfInMap("$key?")

    fun matches(message: MessageValue, resolver: Resolver): Result {
        // A missing pattern contributes no result, so that part is never checked.
        val payloadMatchResults = payloadPattern?.matches(message.payload, resolver)?.breadCrumb("PAYLOAD")?.let {
            listOf(it)
        } ?: emptyList()

        val headersMatchResults = headersPattern?.matches(message.headers, resolver)?.breadCrumb("HEADERS")?.let {
            listOf(it)
        } ?: emptyList()

        // Only failures are kept. When there are none, including when both patterns are null, the
        // result is Success.
        return listOf(payloadMatchResults, headersMatchResults).flatten().filterIsInstance<Result.Failure>().let {
            if (it.isEmpty()) Result.Success() else Result.Failure.fromFailures(it)
        }
    }

    fun parseToType(message: MessageData, resolver: Resolver): MessagePattern {
        val payloadPattern = payloadPattern?.parseToType(message.payload, resolver)
        val headersPattern = headersPattern?.parseToType(message.headers, resolver)

        return MessagePattern(payloadPattern, headersPattern)
    }

    /**
     * Returns null when there is no payload pattern. Otherwise it returns a copy of the example
     * with only the payload replaced.
     */
    fun generate(message: MessageExample, resolver: Resolver): MessageExample? {
        val payload = payloadPattern?.let {
            var parsedValue: Value? = null

            // If the block leaves parsedValue unassigned, the payload becomes an empty string.
            resolver.withCyclePrevention(payloadPattern) { cyclePreventedResolver ->
                parsedValue = payloadPattern.generate(cyclePreventedResolver)
            }
            parsedValue?.toStringLiteral() ?: ""
        } ?: return null

        return message.copy(
            payload = payload
        )
    }

    fun newBasedOn(messagePayload: String, resolver: Resolver): Sequence<MessagePattern> {
        val row = Row()
        // Variations come from the payload pattern with an empty Row. With no payload pattern, the
        // sequence is empty.
        val newPayloadPatterns = payloadPattern?.newBasedOn(row, resolver) ?: emptySequence()

        return newPayloadPatterns.map {
            MessagePattern(it.value, headersPattern)
        }
    }

    fun negativeBasedOn(messagePayload: String, resolver: Resolver): Sequence<MessagePattern> {
        val row = Row()
        // Negative generation uses a copy of the resolver with isNegative set, leaving the
        // caller's resolver unchanged.
        val negativeResolver = resolver.copy(isNegative = true)
        val newPayloadPatterns = payloadPattern?.negativeBasedOn(row, negativeResolver) ?: emptySequence()

        return newPayloadPatterns.map {
            MessagePattern(it.value, headersPattern)
        }
    }

}
