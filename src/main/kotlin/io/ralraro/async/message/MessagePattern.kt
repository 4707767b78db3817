/*
 * Describes one asynchronous message contract, made of headers, payload, an optional key pattern
 * and an optional correlation id pattern, and uses it to check received messages, build outgoing
 * ones and compare two versions of a contract. matchMessage checks headers, then payload, then
 * key, and returns the first failure; it can also compare the message against a named example.
 * generateMessage fills a message from generated or example values and applies the correlation id
 * last. matchAgainstMessage compares payload and headers by direction: SEND uses encompasses,
 * while RECEIVE generates values from this pattern and matches them against the other pattern. It
 * also adds a correlation id check. Payload parsing goes through a MessageResolver built from the
 * payload pattern.
 */
package io.ralraro.async.message

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.avro.registry.AvroPattern
import io.ralraro.async.exchange.Action
import io.ralraro.core.MismatchMessages
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.matchers.MatcherEngine
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.core.matchers.EnterpriseMatcherEngine

data class MessagePattern(
    val name: String,
    val headersPattern: Pattern,
    val payloadPattern: Pattern,
    val examples: List<NamedMessageExample>,

    val correlationIdPattern: CorrelationIdPattern? = null,
    val keyPattern: Pattern? = null,
) {

    /**
     * Built on first use and kept for the life of this instance; only matchExample reads it.
     */
    private val matcherEngine: MatcherEngine by lazy {
        EnterpriseMatcherEngine()
    }
    /**
     * Built from the raw payloadPattern, even when that is an Avro wrapper. matchMessage,
     * parseMessageValue and parseResponse share this one instance, so it is created once per
     * MessagePattern.
     */
    private val messageResolver: MessageResolver by lazy { MessageResolver.create(payloadPattern) }

    /**
     * For Avro payloads, matching and generation use the inner pattern, while decoding still goes
     * through messageResolver built from the wrapper.
     */
    private val resolvedPayloadPattern: Pattern
        get() = if (payloadPattern is AvroPattern) payloadPattern.pattern else payloadPattern

    fun matchMessage(
        message: MessageValue,
        resolver: Resolver,
        namedExample: NamedMessageExample? = null,
        willFailOnExamples: Boolean = false,
    ): Result {
        // Headers are parsed before the payload. A payload that cannot be decoded turns into a
        // Failure here instead of an exception; a null exception message becomes an empty reason.
        val headers = message.parseHeaders(headersPattern, resolver)
        val payloadValue =
            try {
                messageResolver.resolve(message, resolver)
            } catch (e: Exception) {
                return Result.Failure("Failed to parse payload: ${e.message.orEmpty()}")
            }

        val isHeadersMatch = headersPattern.matches(headers, resolver)
        if (!isHeadersMatch.isSuccess()) return isHeadersMatch

        // The payload is checked only after the headers pass, so a message that is wrong in both
        // reports just the header failure.
        val isPayloadMatch = resolvedPayloadPattern.matches(payloadValue, resolver)
        if (!isPayloadMatch.isSuccess()) return isPayloadMatch

        val isKeyMatch = matchKey(message, resolver)
        if (!isKeyMatch.isSuccess()) return isKeyMatch

        // In strict example mode, the example's headers and content are turned into patterns
        // through exactMatchElseType. The actual values must then satisfy those patterns before
        // the looser engine comparison below runs.
        if (namedExample != null && willFailOnExamples) {
            val isHeaderMatchWithExample = namedExample.headersAsValue.matchValue(headers, resolver)
            if (!isHeaderMatchWithExample.isSuccess()) return isHeaderMatchWithExample

            val isPayloadMatchWithExample = namedExample.contentValue.matchValue(payloadValue, resolver)
            if (!isPayloadMatchWithExample.isSuccess()) return isPayloadMatchWithExample
        }

        // Any named example is compared through the matcher engine, even when willFailOnExamples
        // is false.
        if (namedExample != null)
            return matchExample(namedExample, payloadValue, headers, resolver)

        return Result.Success()
    }

    /**
     * Returns null when no example has this name; with duplicate names the first in the list wins.
     */
    fun findExample(name: String) = examples.firstOrNull { example -> example.name == name }

    private fun Value.matchValue(
        actualValue: Value,
        resolver: Resolver,
    ) = exactMatchElseType().matches(actualValue, resolver)

    fun parseMessageValue(message: MessageValue) = messageResolver.toValue(message)

    fun parseResponse(message: MessageValue) = messageResolver.parseMessage(message)

    /**
     * Returns null, rather than a failure, when the contract declares no correlation id pattern.
     */
    fun resolveCorrelationId(
        message: MessageValue,
        resolver: Resolver,
    ): ReturnValue<Value>? = correlationIdPattern?.extractValue(message, resolver)

    fun matchCorrelationId(
        correlationIdValue: Value,
        message: MessageValue,
        resolver: Resolver,
    ): Result? = correlationIdPattern?.matches(correlationIdValue, message, resolver)

    private fun applyCorrelationId(
        correlationId: Value?,
        message: MessageValue,
        resolver: Resolver,
    ): MessageValue {
        // A missing pattern or a missing id leaves the message untouched, so generated messages
        // carry no correlation id by default.
        if (correlationIdPattern == null || correlationId == null) return message
        return correlationIdPattern.applyCorrelation(correlationId, message, resolver)
    }

    private fun matchKey(message: MessageValue, resolver: Resolver): Result {
        // A contract without a key pattern accepts any key, including none. With a key pattern, a
        // keyless message fails.
        if (keyPattern == null) return Result.Success()
        val key = message.key
            ?: return Result.Failure(
                "Contract violation: message received on topic [${message.topic}] is missing a key. " +
                "Expected key matching schema: [$keyPattern]."
            )
        // The key is read back through parseValue, so a key like {"id":1} is compared as a JSON
        // object rather than as text.
        val keyValue = parseValue(key.toStringLiteral())
        val keyResult = keyPattern.matches(keyValue, resolver)
        // The detailed key mismatch is replaced with one summary message naming the topic, key and
        // schema.
        if (!keyResult.isSuccess())
            return Result.Failure(
                "Contract violation: message key on topic [${message.topic}] does not match expected schema. " +
                "Key: [${key.toStringLiteral()}], Schema: [$keyPattern]."
            )
        return Result.Success()
    }

    fun matchAgainstMessage(
        otherMessagePattern: MessagePattern,
        path: String,
        thisResolver: Resolver,
        otherResolver: Resolver,
        action: Action,
    ): List<Result> {
        // Holds one result for the payload, one for the headers and at most one for the
        // correlation id.
        val results = mutableListOf<Result>()

        results.add(
            matchPattern(
                payloadPattern,
                otherMessagePattern.payloadPattern,
                thisResolver,
                otherResolver,
                "${this.name}.payload",
                action
            )
        )

        results.add(
            matchPattern(
                headersPattern,
                otherMessagePattern.headersPattern,
                thisResolver,
                otherResolver,
                "${this.name}.headers",
                action
            )
        )

        // Validate correlation ID compatibility
        val thisCorrelationId = this.correlationIdPattern?.correlationId
        // The correlation check runs only when this contract has a correlation id; the other
        // side's id may be null. A null result means there is nothing to report.
        if (thisCorrelationId != null) {
            val otherCorrelationId = otherMessagePattern.correlationIdPattern?.correlationId
            val correlationResult = thisCorrelationId.checkCompatibility(otherCorrelationId, action)
            if (correlationResult != null) {
                results.add(correlationResult)
            }
        }

        // Each result gets path as its outer crumb, placed over the inner "<name>.payload" or
        // "<name>.headers" crumb.
        return results.map { it.breadCrumb(path) }
    }

    private fun matchPattern(
        thisPattern: Pattern,
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        breadCrumb: String,
        action: Action,
    ): Result {
        return when (action) {
            // For SEND, this pattern must encompass the other one. SendMismatchMessages blanks
            // generic and unexpected-key messages, and rule-violation tags are stripped from
            // failures.
            Action.SEND -> {
                thisPattern.encompasses(
                    otherPattern,
                    thisResolver.copy(
                        mismatchMessages = SendMismatchMessages()
                    ),
                    otherResolver
                ).breadCrumb(breadCrumb).let { result ->
                    if (result is Result.Failure) result.withoutRuleViolation() else result
                }
            }

            // For RECEIVE, each variant from newBasedOn produces a sample value, and the other
            // pattern must accept every sample. For example, two variants give two results, which
            // fromResults combines.
            Action.RECEIVE -> {
                thisPattern.newBasedOn(thisResolver).map { newPattern ->
                    matchReceivedPattern(
                        thisResolver,
                        otherResolver,
                        otherPattern,
                        breadCrumb,
                        newPattern,
                    )
                }.toList().let {
                    Result.fromResults(it)
                }
            }
        }
    }

    /**
     * Key precedence: no key pattern gives null even when the example has a key; otherwise the
     * example's key wins; otherwise a key is generated.
     */
    private fun generateKey(resolver: Resolver, namedExample: NamedMessageExample?): Value? {
        if (keyPattern == null) return null
        namedExample?.content?.key?.let { return it }
        return keyPattern.generate(resolver)
    }

    fun generateMessage(resolver: Resolver, topic: String, namedExample: NamedMessageExample? = null, correlationId: Value? = null): MessageValue {
        return try {
            val pattern = resolvedPayloadPattern
            val payloadValue = if (namedExample == null) {
                pattern.generate(resolver)
            } else {
                val exampleContent = namedExample.content
                // The example payload is reparsed through the pattern as a string, so the values
                // get the pattern's types instead of the example's raw form.
                pattern.parse(exampleContent.payloadAsString(), resolver)
            }

            // Generated headers are rendered to their display string and read back by Jackson as a
            // map. This only works when that string is a JSON object.
            val headers =
                if (namedExample == null) ObjectMapper().readValue(
                    headersPattern.generate(resolver).displayableValue(),
                    MutableMap::class.java
                )
                else namedExample.headersMap

            val key = generateKey(resolver, namedExample)

            val message = MessageValue.create(
                topic,
                @Suppress("UNCHECKED_CAST") (headers as Map<String, Any>),
                payloadValue,
                key = key,
            )

            // The correlation id is applied last, after headers, payload and key are set.
            applyCorrelationId(correlationId, message, resolver)
        } catch (e: Exception) {
            throw ContractException(e.message.orEmpty())
        }
    }

    private fun matchExample(
        namedExample: NamedMessageExample,
        payload: Value,
        headers: Value,
        resolver: Resolver,
    ): Result {
        // Both sides are wrapped in objects with payload and headers keys, so one engine call
        // compares both parts together.
        return matcherEngine.matchResponseValue(
            expected = JSONObjectValue(
                mapOf(
                    "payload" to namedExample.contentValue,
                    "headers" to namedExample.headersAsValue,
                )
            ),
            actual =
                JSONObjectValue(
                    mapOf(
                        "payload" to payload,
                        "headers" to headers,
                    )
                ),
            resolver = resolver,
        )
    }

    /**
     * Wording for SEND comparisons. Generic mismatches and unexpected keys produce empty text,
     * while removed required keys and changed types get backwards-compatibility messages.
     */
    class SendMismatchMessages : MismatchMessages {
        override fun mismatchMessage(expected: String, actual: String): String {
            return ""
        }

        override fun unexpectedKey(keyLabel: String, keyName: String): String {
            return ""
        }

        override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
            return "Removing the required key '$keyName' from the sent message is not backwards compatible"
        }

        override fun patternMismatch(expected: String, actual: String): String {
            return "Changing the type from '${expected}' to '${actual}' is not backwards compatible"
        }
    }

    /**
     * Wording for RECEIVE comparisons, where the other pattern does the matching and this pattern
     * supplies the generated value. typeMismatch therefore reads from the generated value's type
     * (actualType) to the other pattern's type (expectedType).
     */
    class ReceiveMismatchMessages : MismatchMessages {
        override fun mismatchMessage(expected: String, actual: String): String {
            return ""
        }

        override fun unexpectedKey(keyLabel: String, keyName: String): String {
            return ""
        }

        override fun expectedKeyWasMissing(keyLabel: String, keyName: String): String {
            return "Adding a required key '$keyName' to the received message is not backwards compatible"
        }

        override fun typeMismatch(
            expectedType: String,
            actualValue: String,
            actualType: String,
        ): String {
            return "Changing the type from '${actualType}' to '${expectedType}' is not backwards compatible"
        }

    }

    companion object {
        /**
         * Unexpected keys are ignored, so a sample with extra fields still passes. Any success
         * collapses to a plain Success, and failures lose their rule-violation tag.
         */
        private fun matchReceivedPattern(thisResolver: Resolver, otherResolver: Resolver, otherPattern: Pattern, breadCrumb: String, newPattern: Pattern) =
            otherPattern.matches(
                    newPattern.generate(thisResolver),
                    otherResolver.copy(
                        findKeyErrorCheck = otherResolver.findKeyErrorCheck.withUnexpectedKeyCheck(IgnoreUnexpectedKeys),
                        mismatchMessages = ReceiveMismatchMessages()
                    )
                ).breadCrumb(breadCrumb).let { result ->
                    if (result is Result.Failure) result.withoutRuleViolation() else Result.Success()
                }
    }
}
