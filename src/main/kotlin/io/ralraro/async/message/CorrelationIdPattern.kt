/*
 * Reads, checks and writes a correlation value at a path inside a message, in either its parsed
 * headers or its payload, chosen by correlationId's location type. matches gets the value through
 * extractValue and compares it with an expected value. If extraction fails, matches passes when
 * isLocationOptional reports the path optional in the matching pattern. applyCorrelation writes a
 * pattern value at the same path and returns a copied MessageValue. One extractor, generator and
 * checker in the companion serve all instances.
 */
package io.ralraro.async.message

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.pattern2.PatternChecker
import io.ralraro.async.pattern2.ValueExtractor
import io.ralraro.async.pattern2.ValueGenerator
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

data class CorrelationIdPattern(val correlationId: CorrelationId, val headersPattern: Pattern, val payloadPattern: Pattern) {
    fun matches(expectedValue: Value, messageValue: MessageValue, resolver: Resolver): Result {
        // A failed extraction returns from matches inside this lambda, which is allowed because
        // unwrapOrFailure is inline: Success if the location is optional, otherwise the prefixed
        // failure.
        val value = extractValue(messageValue, resolver).unwrapOrFailure {
            if (isLocationOptional(resolver)) return Result.Success()
            else return it
        }

        // The extracted value must equal expectedValue by equals; any other value fails, and the
        // message shows both values.
        return when(value) {
            expectedValue -> Result.Success()
            else -> Result.Failure("Expected ${value.displayableValue()} to be equal to ${expectedValue.displayableValue()}")
        }
    }

    fun applyCorrelation(patternValue: Value, messageValue: MessageValue, resolver: Resolver): MessageValue {
        return when (correlationId.locationType) {
            CorrelationLocation.HEADER -> {
                val headers = messageValue.parseHeaders(headersPattern, resolver)

                // Headers are parsed to a Value, the path is set, then the result is turned back
                // into a map for copy; parseJsonObject throws if the generator returns anything
                // but a JSON object.
                val newHeaders = valueGenerator.generate(headers, correlationId.trimmedLocation, patternValue).let { parseJsonObject(it) }
                messageValue.copy(headers = newHeaders)
            }
            CorrelationLocation.PAYLOAD -> {
                val newPayload = valueGenerator.generate(messageValue.payload, correlationId.trimmedLocation, patternValue)
                messageValue.copy(payload = newPayload)
            }
        }
    }

    fun extractValue(messageValue: MessageValue, resolver: Resolver): ReturnValue<Value> {
        return try {
            val valuePath = correlationId.trimmedLocation
            val jsonValue: Value = when(correlationId.locationType) {
                CorrelationLocation.HEADER -> messageValue.parseHeaders(headersPattern, resolver)
                CorrelationLocation.PAYLOAD -> messageValue.payload
            }

            // Any Throwable from header parsing or extraction becomes HasException instead of
            // propagating.
            HasValue(valueExtractor.extract(jsonValue, valuePath))
        }
        catch (e: Throwable) { HasException(e) }
    }

    /**
     * Each location is checked against its own pattern: headersPattern for headers, payloadPattern
     * for the payload.
     */
    fun isLocationOptional(resolver: Resolver): Boolean {
        return when(correlationId.locationType) {
            CorrelationLocation.HEADER -> {
                patternChecker.check(headersPattern, correlationId.trimmedLocation, resolver).isOptional
            }

            CorrelationLocation.PAYLOAD -> {
                patternChecker.check(payloadPattern, correlationId.trimmedLocation, resolver).isOptional
            }
        }
    }

    private fun parseJsonObject(value: Value): Map<String, Any> {
        require(value is JSONObjectValue) { "Expected JSON object, got ${value.displayableType()}"}
        // The object is serialized to text and read back by Jackson; keys become strings, and a
        // JSON null value throws at the !!.
        return ObjectMapper().readValue(value.toStringLiteral(), Map::class.java)!!
            .mapKeys { it.key.toString() }
            .mapValues { it.value!! }
    }

    companion object {
        private val valueExtractor: ValueExtractor = ValueExtractor()
        private val valueGenerator: ValueGenerator = ValueGenerator()
        private val patternChecker: PatternChecker = PatternChecker()

        private inline fun <T> ReturnValue<T>.unwrapOrFailure(
            onFailure: (Result.Failure) -> T,
        ): T {
            return when (this) {
                is ReturnFailure -> {
                    // The failure keeps its cause, but its causes list becomes one entry whose
                    // message carries this prefix.
                    val overrideError = "Failed to check for correlationId: "
                    val updatedFailure = toFailure().let { failure ->
                        failure.copy(
                            causes = listOf(
                                Result.FailureCause(
                                    overrideError + failure.message,
                                    failure.cause,
                                )
                            ),
                        )
                    }
                    onFailure(updatedFailure)
                }
                else -> value
            }
        }
    }
}
