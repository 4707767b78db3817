/*
 * Holds one asynchronous message (topic, headers, payload, optional key and report metadata) and
 * matches it against message patterns or operation exchanges. Matching returns the first
 * successful candidate or throws with the schema errors it gathered. The helpers convert the
 * payload between Value, text and bytes, parse the headers and payload against schemas, and render
 * a text report. The factory methods build instances from externalised examples, AsyncAPI v2 or v3
 * examples, or raw parts. withSchema and withParsedPayload return copies and leave the original
 * unchanged.
 */
package io.ralraro.async.message

import com.asyncapi.v3._0_0.model.channel.message.MessageExample
import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.support.exceptions.MismatchException
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import com.asyncapi.v2._6_0.model.channel.message.MessageExample as V2MessageExample

/**
 * Topic defaults to blank and key to null, so messages built from AsyncAPI examples carry no
 * channel until they are copied with one.
 */
data class MessageValue(
    val headers: Map<String, Any>,
    val payload: Value,
    val topic: String = "",
    val metadataForReport: Map<String, Any> = emptyMap(),
    val key: Value? = null
) {
    /**
     * Returns the first pattern in list order that matches; if none matches, it throws a
     * ContractException instead of returning null.
     */
    fun matchMessage(
        messagePatterns: List<MessagePattern>,
        resolver: Resolver,
        mode: ExecutionMode,
        contractMessageExample: String? = null
    ): MessagePattern {
        // map is eager, so every pattern is matched even after an earlier one succeeds, which
        // keeps all failure reports available for the error message.
        val matchResults: List<ReturnValue<MessagePattern>> = messagePatterns.map { pattern ->
            val result = pattern.matchMessage(this, resolver)
            if (result.isSuccess()) HasValue(pattern)
            else {
                val failureReport = "When matched against the message type '${pattern.name}', encountered these errors:${newLine}${result.reportString()}"
                HasFailure(Result.Failure(failureReport), failureReport)
            }
        }
        val matchingPattern = matchResults.firstNotNullOfOrNull { maybe -> maybe as? HasValue<MessagePattern> }?.value

        return matchingPattern ?: run {
            val matchErrors = matchResults.filterIsInstance<HasFailure<MessagePattern>>().joinToString(newLine) { it.message }

            // If an example text is given, the error blames the example and lists every pattern's
            // failures; otherwise it only prints this message's toString.
            val nonMatchingMessagePatternError = if (contractMessageExample != null) {
                "Invalid example '$contractMessageExample'. Please provide a schema valid example. Reason/s:$newLine$matchErrors"
            } else {
                "No matching pattern found for message:${newLine}${this}"
            }

            // The console log happens only in TEST mode, but the exception is thrown in every
            // mode.
            if (mode == ExecutionMode.TEST) consoleLogWithTag(nonMatchingMessagePatternError, mode)
            throw ContractException(nonMatchingMessagePatternError.withTag(mode))
        }
    }

    // Strict matches that carry an example win; otherwise fall back to lenient matching.
    fun findMatch(candidates: List<OperationExchange>, resolver: Resolver, over: (OperationExchange) -> Operation): OperationExchange {
        val matchErrors = mutableListOf<String>()

        // Filters first by exact channel address, then by schema match. Each failed match is added
        // to the shared matchErrors list, so a candidate that fails both passes is reported twice.
        fun matchingCandidates(strict: Boolean): List<OperationExchange> {
            return candidates
                .filter { topic == over(it).channelAddress }
                .filter { exchange ->
                    val operation = over(exchange)
                    val matchResult = operation.messagePattern.matchMessage(this, resolver, operation.messageExample, strict)
                    if (!matchResult.isSuccess()) matchErrors.add("The message did not match the schema of '${operation.name}', Reason:$newLine${matchResult.reportString()}")
                    matchResult.isSuccess()
                }
        }
        val strictlyMatching = matchingCandidates(strict = true)

        // Only a strict match that has an example returns early. A strict match without an example
        // is set aside, and the lenient pass decides.
        strictlyMatching.firstOrNull { over(it).messageExample != null }?.let {
            return it
        }

        // In the lenient pass a candidate with an example still wins; otherwise the first match in
        // list order is returned. If nothing matches, a MismatchException is thrown with the
        // errors from both passes.
        return matchingCandidates(strict = false)
            .ifEmpty { throw MismatchException("No match found for the message received on the topic '${topic}'.", matchErrors) }
            .let { candidates -> candidates.firstOrNull { over(it).messageExample != null } ?: candidates.first() }
    }

    /**
     * Binary payloads are decoded as UTF-8, so bytes that are not valid UTF-8 come out with
     * replacement characters. Every other Value uses its string literal.
     */
    fun payloadAsString(): String {
        return if (payload is BinaryValue) {
            String(payload.byteArray, Charsets.UTF_8)
        } else {
            payload.toStringLiteral()
        }
    }

    /**
     * Binary bytes are returned as they are; other payloads go through payloadAsString and are
     * encoded as UTF-8.
     */
    fun payloadAsBytes(): ByteArray {
        return when (payload) {
            is BinaryValue -> payload.byteArray
            else -> payloadAsString().toByteArray(Charsets.UTF_8)
        }
    }

    fun getPayloadString(): String = payloadAsString()
    fun getPayloadBytes(): ByteArray = payloadAsBytes()

    fun headersAsStrings(): Map<String, String> {
        return headers.mapValues { (_, value) -> value.asString() }
    }

    /**
     * strict only controls whether a timestamp line is added. That timestamp is read when the
     * report is built, so two calls give different text.
     */
    fun toReport(strict: Boolean = true, reportLabels: ReportLabels = ReportLabels()): String {
        val timestampLabel = reportLabels.timestampLabel
        val payloadLabel = reportLabels.payloadLabel
        val headersLabel = reportLabels.headersLabel

        return buildString {
            append("${reportLabels.topicLabel}: $topic$newLine")
            if (strict) append("$timestampLabel: ${Timestamps.now()}$newLine")
            if (key != null) append("Key: ${key.toStringLiteral()}$newLine")
            // If the payload text parses as JSON, it is re-rendered from the parsed value; any
            // failure falls back to the raw text.
            val payloadText = runCatching { payloadAsString().parsedJSON().toStringLiteral() }.getOrElse { payloadAsString() }
            append("$payloadLabel: $payloadText$newLine")
            append("$headersLabel: $headers")
        }
    }

    /**
     * Keeps headers, topic, key and metadata, and replaces only the payload with the pattern's
     * parsed form.
     */
    fun withSchema(pattern: MessagePattern): MessageValue = copy(payload = pattern.parseMessageValue(this))

    fun parseHeaders(pattern: Pattern, resolver: Resolver): JSONObjectValue {
        // The pattern is resolved by one hop, so a reference to an object schema is accepted.
        // Anything that is not a JSONObjectPattern after that hop is rejected.
        val resolvedPattern = resolvedHop(pattern, resolver)
        if (resolvedPattern !is JSONObjectPattern) {
            throw IllegalArgumentException("Headers pattern must be a JSON object")
        }
        // Each header value is parsed from its toString. A header with no schema key is parsed
        // generically. A schema parse that fails is logged at debug level and falls back to
        // generic parsing, so a bad header never aborts the map.
        val parsedMap = headers.mapValues { (key, value) ->
            runCatching {
                val headerPattern = resolvedPattern.patternForKey(key)
                if (headerPattern == null) parseValue(value.toString())
                else headerPattern.parse(value.toString(), resolver)
            }.onFailure {
                logger.debug(it, "Failed to parse message header $key")
            }.getOrElse { parseValue(value.toString()) }
        }
        return JSONObjectValue(parsedMap)
    }

    fun withParsedPayload(): MessageValue {
        // If JSON parsing fails, a binary payload becomes a StringValue of its UTF-8 text and any
        // other payload is kept as it is.
        val parsedPayload = runCatching { payloadAsString().parsedJSON() }.getOrElse {
            if (payload is BinaryValue) StringValue(payloadAsString()) else payload
        }
        return copy(payload = parsedPayload)
    }

    fun isEmptyMessage(): Boolean {
        // Only the presence of the emptyMessage key matters; its value is ignored.
        return metadataForReport.containsKey("emptyMessage")
    }

    companion object Factory {
        /**
         * A null example gives null. The key is parsed only when the example has one, so the
         * message key otherwise stays null.
         */
        fun fromExample(example: ExternalisedExamplePayload?): MessageValue? {
            if (example == null) return null
            val messageKey = example.key?.let { parseValue(it.asString()) }
            return MessageValue(
                headers = example.headers,
                payload = parseValue(example.payload.asString()) ,
                topic = example.topic,
                metadataForReport = emptyMap(),
                key = messageKey
            )
        }

        fun fromAsyncApiV3Example(example: MessageExample): MessageValue {
            // A missing payload or missing headers become empty maps. The topic is left blank
            // because these examples carry no channel.
            val payload = example.payload ?: emptyMap<String, Any>()
            val headers = example.headers ?: emptyMap<String, Any>()

            return MessageValue(
                headers = headers,
                payload = parseValue(payload.asString()),
                topic = "",
                metadataForReport = emptyMap(),
                key = null
            )
        }

        fun fromAsyncApiV2Example(example: V2MessageExample): MessageValue {
            // Same conversion as the v3 factory, for the AsyncAPI v2.6 example type.
            val payload = example.payload ?: emptyMap<String, Any>()
            val headers = example.headers ?: emptyMap<String, Any>()

            return MessageValue(
                headers = headers,
                payload = parseValue(payload.asString()),
                topic = "",
                metadataForReport = emptyMap(),
                key = null
            )
        }

        fun create(
            topic: String,
            headers: Map<String, Any>,
            payload: Value,
            metadataForReport: Map<String, Any> = emptyMap(),
            key: Value? = null
        ): MessageValue {
            // Puts the arguments in constructor order, where topic comes third after headers and
            // payload.
            return MessageValue(headers, payload, topic, metadataForReport, key)
        }
    }
}
