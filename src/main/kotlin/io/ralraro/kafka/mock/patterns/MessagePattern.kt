/*
 * Handles message text in three steps, each split into a payload part and a headers part. parse
 * turns MessageData strings into a MessageValue, using the payload pattern and per-key header
 * patterns. matches checks a MessageValue against both patterns and reports failures under PAYLOAD
 * and HEADERS breadcrumbs. parseToType returns a new MessagePattern built from one message. A null
 * payload or headers pattern skips that part in all three methods.
 */
package io.ralraro.kafka.mock.patterns

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.mock.model.MessageData
import io.ralraro.kafka.mock.model.MessageValue

class MessagePattern(val payloadPattern: Pattern? = null, val headersPattern: Pattern? = null) {
    fun parse(message: MessageData, resolver: Resolver): MessageValue {
        val payloadValue = payloadPattern?.parse(message.payload, resolver)

        val headersValue: JSONObjectValue? = when (headersPattern) {
            null -> null
            else -> {
                // Empty header text becomes an empty object without being parsed, so no header
                // pattern is applied to it.
                if (message.headers.isEmpty())
                    JSONObjectValue()
                else {
                    // The headers pattern must be a JSONObjectPattern here, or the cast throws
                    // ClassCastException.
                    val headerValuePatterns = (headersPattern as JSONObjectPattern).pattern
                    // Each header value is first reduced to its string literal, so that its
                    // declared pattern can parse it again from text.
                    val headersJSON: Map<String, String> =
                        parsedJSONObject(message.headers).jsonObject.mapValues { it.value.toStringLiteral() }

                    val parsedHeaders: Map<String, Value> = headersJSON.mapValues { (key, value) ->
                        val actualKey = searchForMandatoryAndOptionalKey(key, headerValuePatterns)

                        // A header "id" uses the pattern declared as "id" or, failing that, "id?";
                        // a header with neither is kept as a plain string.
                        if (actualKey != null) {
                            val pattern = headerValuePatterns.getValue(actualKey)
                            pattern.parse(value, resolver)
                        } else {
                            StringValue(value)
                        }
                    }

                    JSONObjectValue(parsedHeaders)
                }
            }
        }

        return MessageValue(payloadValue, headersValue)
    }

    /**
     * Returns the key itself only when present, so the caller can fall back to the optional form.
     */
    private fun <T> keyIfInMap(key: String, map: Map<String, T>): String? =
        if (map.containsKey(key)) key
        else null

    // Header keys may be declared as mandatory ("key") or optional ("key?")
    private fun searchForMandatoryAndOptionalKey(
        key: String,
        patterns: Map<String, Pattern>
    ) = keyIfInMap(key, patterns) ?: keyIfInMap("$key?", patterns)

    fun matches(message: MessageValue, resolver: Resolver): Result {
        val payloadMatchResults = payloadPattern?.let {
            val result = it.matches(message.payload, resolver)
            listOf(result.breadCrumb("PAYLOAD"))
        } ?: emptyList()

        val headersMatchResults = headersPattern?.matches(message.headers, resolver)?.let {
            listOf(it.breadCrumb("HEADERS"))
        } ?: emptyList()

        // Successes are dropped here, so a passing payload or header check adds nothing to the
        // result.
        val failures: List<Result.Failure> = (payloadMatchResults + headersMatchResults).filterIsInstance<Result.Failure>()

        // If both payload and headers fail, fromFailures merges the two breadcrumbed failures into
        // one Failure.
        return when {
            failures.isEmpty() -> Result.Success()
            else -> Result.Failure.fromFailures(failures)
        }
    }

    /**
     * Unlike parse, headers go through the headers pattern's own parseToType rather than the
     * per-key lookup.
     */
    fun parseToType(message: MessageData, resolver: Resolver): MessagePattern {
        val payloadParsedPattern = payloadPattern?.parseToType(message.payload, resolver)
        // As in parse, empty headers are read as an empty object.
        val headersParsedPattern = headersPattern?.parseToType(message.headers.ifEmpty { "{}" }, resolver)

        return MessagePattern(payloadParsedPattern, headersParsedPattern)
    }
}
