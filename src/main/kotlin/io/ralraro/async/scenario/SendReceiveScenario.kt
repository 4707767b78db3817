/*
 * Turns an external JSON example file into a send/receive async scenario: one published request
 * and a list of subscribed replies, each held as a KafkaMessage. The three `from` overloads read
 * the file and decode it into a RequestReplyExternalisedExample. If decoding fails they return a
 * FailureScenario instead of throwing, while a missing pattern, a bad payload or a correlation-id
 * mismatch throws a ContractException. Every successful path ends in createScenario, which renders
 * payloads as strings and flags each message as Avro or not from the supplied
 * AsyncOperationPatterns. The overload that takes patterns and a resolver also accepts partial
 * examples, and otherwise validates the example before handing off to the patterns-only overload.
 */
package io.ralraro.async.scenario

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.RequestReplyExternalisedExample
import io.ralraro.async.patterns.AvroPattern
import io.ralraro.async.patterns.ChannelPattern
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.test.SendReceiveContractTest
import io.ralraro.async.utils.newLine
import io.ralraro.async.v3.spec.AsyncAction
import io.ralraro.async.v3.spec.AsyncOperationPattern
import io.ralraro.async.v3.spec.checkIfValidPayload
import io.ralraro.async.v3.spec.correlationIdFrom
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.pattern.parsedValue
import io.ralraro.kafka.test.Store
import io.ralraro.test.ExampleProcessor
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Immutable description of one request with its expected replies; isPartial is only true when the
 * example file wrapped its content under a "partial" key.
 */
data class SendReceiveScenario(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>,
    val isPartial: Boolean = false
) : AsyncScenario() {
    override fun generateTests(store: Store?): List<AsyncContractTest> {
        // Always exactly one test per scenario; the store may be null and is passed through as
        // given.
        return listOf(SendReceiveContractTest(specificationName, exampleName, sendMessage, receiveMessages, store, isPartial))
    }

    override fun topics(): List<String> {
        // Reply topics come first, then the request topic, with no de-duplication, so a reply on
        // the request's own topic is listed twice.
        return receiveMessages.map { it.topic } + sendMessage.topic
    }

    companion object {
        /**
         * Builds a scenario without any payload validation; the result is never partial.
         */
        fun from(
            exampleFile: File,
            specificationName: String,
            asyncOperationPatterns: List<AsyncOperationPattern> = emptyList()
        ): AsyncScenario {
            val externalExampleJsonString = exampleFile.readText()

            val example: RequestReplyExternalisedExample = try {
                Json.decodeFromString(externalExampleJsonString)
            } catch (e: Exception) {
                val errorMessage = "The external example is not in the correct format. Please see if there are any missing or incorrect keys."
                return FailureScenario(specificationName, exampleFile.nameWithoutExtension, errorMessage)
            }

            val name = example.name ?: exampleFile.nameWithoutExtension

            return createScenario(
                example,
                specificationName,
                name,
                false,
                asyncOperationPatterns
            )
        }

        /**
         * Looks up the message pattern by topic and then by operation key ("publish" or
         * "subscribe"), parses the payload text, then matches it. Returns nothing on success and
         * throws a ContractException when the pattern is absent, parsing fails or the match fails.
         */
        private fun validatePayload(
            channelPatterns: Map<String, ChannelPattern>,
            name: String,
            topic: String,
            payload: String,
            resolver: Resolver,
            operation: String
        ) {
            // For example, name "order" and topic "t" give "example with name: order for topic:
            // t", and a blank name gives "example for topic: t".
            fun descriptionLine() = "example${name.isNotBlank().let { if (it) " with name: $name " else " " }}for topic: $topic"

            val pattern: MessagePattern =
                channelPatterns.get(topic)?.operationPatterns?.get(operation)?.messagePattern
                    ?: throw ContractException("No pattern found for ${descriptionLine()}")

            val messageData = MessageData(payload)

            val parsedData = try {
                pattern.parse(messageData, resolver)
            } catch (e: Throwable) {
                throw ContractException("Error while loading the ${descriptionLine()}:$newLine Some error occurred while parsing the ${descriptionLine()}: ${e.message}")
            }

            // breadCrumb tags the failure report with the topic so the printed path starts there.
            val matchResult = pattern.matches(parsedData, resolver).breadCrumb(topic)


            if (matchResult is Result.Failure) {
                throw ContractException("Error while loading the ${descriptionLine()}:$newLine The ${descriptionLine()} is invalid: $newLine${matchResult.reportString()}${newLine}")
            }
        }

        /**
         * Validates the publish payload and then each subscribe payload before building. It passes
         * an empty pattern list to createScenario, so neither the request nor any reply is flagged
         * as Avro.
         */
        fun from(
            exampleFile: File,
            specificationName: String,
            channelPatterns: Map<String, ChannelPattern> = emptyMap(),
            resolver: Resolver
        ): AsyncScenario {
            val externalExampleJsonString = exampleFile.readText()

            val example: RequestReplyExternalisedExample = try {
                Json.decodeFromString(externalExampleJsonString)
            } catch (e: Exception) {
                val errorMessage = "The external example is not in the correct format. Please see if there are any missing or incorrect keys."
                return FailureScenario(specificationName, exampleFile.nameWithoutExtension, errorMessage)
            }

            // A missing example name becomes "", so the error text leaves the name out, although
            // the scenario itself later falls back to the file name.
            validatePayload(channelPatterns, example.name ?: "", example.publish.topic, example.publish.payload.payloadToString(), resolver, "publish")
            example.subscribe.forEach {
                validatePayload(channelPatterns, example.name ?: "", it.topic, it.payload.payloadToString(), resolver, "subscribe")
            }

            val name = example.name ?: exampleFile.nameWithoutExtension

            return createScenario(example, specificationName, name, false,  emptyList())
        }

        /**
         * A JSON string primitive yields its content without the outer quotes: the string "abc"
         * gives abc. Any other element gives compact JSON text, e.g. {"a":1}. Only the outer
         * quotes are stripped, so escape sequences inside a string stay in their JSON form.
         */
        private fun JsonElement.payloadToString(): String {
            return (this as? JsonPrimitive)?.takeIf { it.isString }?.let {
                Json.encodeToString(it).removeSurrounding("\"")
            } ?: Json.encodeToString(this)
        }

        private fun createScenario(
            example: RequestReplyExternalisedExample,
            specificationName: String,
            name: String,
            partial: Boolean,
            asyncOperationPatterns: List<AsyncOperationPattern>
        ): SendReceiveScenario {
            val requestPayloadString = example.publish.payload.payloadToString()
            // Only the request payload is parsed and run through ExampleProcessor resolution
            // before being turned back into a string literal; reply payloads are used as written.
            val requestPayload = ExampleProcessor.resolve(
                parsedValue(requestPayloadString),
                ExampleProcessor::resolvedPayloadFunction
            )

            // Avro only with a RECEIVE operation on the publish topic in asyncOperationPatterns;
            // with none (e.g. no patterns given) the request is plain text.
            val isRequestAvro = asyncOperationPatterns.firstOrNull {
                it.channel == example.publish.topic && it.action == AsyncAction.RECEIVE
            }?.messagePattern?.payloadPattern is AvroPattern
            val message = KafkaMessage(
                example.publish.topic,
                requestPayload.toStringLiteral(),
                example.publish.headersAsJsonString(),
                isRequestAvro
            )

            val receiveMessages = example.subscribe.map {
                // Avro only when the subscribe topic is some pattern's replyChannel.
                val isResponseAvro = asyncOperationPatterns.firstOrNull { pattern -> pattern.replyChannel == it.topic }?.replyMessagePattern?.payloadPattern is AvroPattern
                // Reply headers are kept as a JSON string, and the payload string is built the
                // same way as in payloadToString.
                KafkaMessage(it.topic, Json.encodeToString(it.payload).removeSurrounding("\""), it.headersAsJsonString(), isResponseAvro)
            }

            return SendReceiveScenario(specificationName, name, message, receiveMessages, partial)
        }

        /**
         * True only for a JSON object with exactly one key, "partial". {"partial":{...}} passes,
         * while {"partial":{...},"name":"x"} or any non-object fails, and unparsable content
         * returns false through the catch.
         */
        private fun isPartialExample(content: String): Boolean {
            return try {
                val jsonObject = parsedJSONObject(content).jsonObject
                jsonObject.keys.size <= 1 && jsonObject.keys.isNotEmpty() && jsonObject.keys.single() == "partial"
            } catch (ex: Exception) {
                false
            }
        }

        fun from(
            exampleFile: File,
            specificationName: String,
            asyncOperationPatterns: List<AsyncOperationPattern>,
            resolver: Resolver
        ): AsyncScenario {
            val externalExampleJsonString = exampleFile.readText()
            // Built up front so both branches return the same failure text, which names the file
            // with its extension.
            val failureScenario = FailureScenario(
                specificationName,
                exampleFile.nameWithoutExtension,
                "The external example ${exampleFile.name} is not in the correct format. Please see if there are any missing or incorrect keys."
            )

            when {
                // A partial example wraps the actual example under a single "partial" key
                isPartialExample(externalExampleJsonString) -> {
                    // Jackson reads the whole file into a map and writes the "partial" value back
                    // out as JSON so that kotlinx can decode it. Partial examples skip the payload
                    // and correlation checks below.
                    val rawObject = ObjectMapper().readValue(externalExampleJsonString, Map::class.java)!!
                    val partialJsonString = ObjectMapper().writeValueAsString(rawObject["partial"])

                    val example: RequestReplyExternalisedExample = try {
                        Json.decodeFromString(partialJsonString)
                    } catch (e: Exception) {
                        logger.log("The external example ${exampleFile.name} is not in the correct format. Please see if there are any missing or incorrect keys.${newLine}${e.message}")

                        return failureScenario
                    }

                    val name = example.name ?: exampleFile.nameWithoutExtension

                    return createScenario(
                        example,
                        specificationName,
                        name,
                        true,
                        asyncOperationPatterns
                    )
                }

                else -> {
                    logger.log("Loading expectation from ${exampleFile.name}")
                    val example: RequestReplyExternalisedExample

                    try {
                        example = Json.decodeFromString(externalExampleJsonString)
                    } catch (e: Exception) {
                        logger.log("The external example ${exampleFile.name} is not in the correct format. Please see if there are any missing or incorrect keys.${newLine}${e.message}")

                        return failureScenario
                    }

                    // The request is checked against the RECEIVE operation on its topic and each
                    // reply against SEND, with headers included; the file name is passed along for
                    // error reporting.
                    checkIfValidPayload(asyncOperationPatterns, example.publish.topic, example.publish.payload.payloadToString(), example.publish.headersAsJsonString(), AsyncAction.RECEIVE, resolver, exampleFile.name)

                    example.subscribe.forEach {
                        checkIfValidPayload(asyncOperationPatterns, it.topic, it.payload.payloadToString(), it.headersAsJsonString(),
                            AsyncAction.SEND, resolver, exampleFile.name)
                    }

                    // first throws NoSuchElementException when no RECEIVE pattern exists for the
                    // publish topic, so a request-only channel without such a pattern aborts here.
                    val pattern = asyncOperationPatterns.first { it.channel == example.publish.topic && it.action == AsyncAction.RECEIVE }

                    val requestCorrelationId = correlationIdFrom(example.publish.headers, pattern.correlationIdLocation)

                    example.subscribe.forEach {
                        // Replies whose topic is nobody's replyChannel are not checked for
                        // correlation.
                        val pattern = asyncOperationPatterns.find { pattern -> pattern.replyChannel == it.topic }

                        if (pattern != null) {
                            val responseCorrelationId = correlationIdFrom(it.headers, pattern.replyCorrelationIdLocation)

                            // Compared with equals, so request id "abc" against reply id "abd"
                            // throws, while equal ids pass.
                            if (requestCorrelationId != responseCorrelationId) {
                                val errorMessage =
                                    "Correlation id mismatch between request and response in the example '${exampleFile.name}'. Request contains '$requestCorrelationId' whereas Response contains '$responseCorrelationId' as the correlation id."
                                logger.log("Error: $errorMessage")
                                throw ContractException(errorMessage)
                            }
                        }
                    }

                    // Re-reads and re-decodes the file through the overload without validation.
                    // The checks above only decide whether to throw; they do not change the built
                    // scenario, which is non-partial.
                    return from(
                        exampleFile,
                        specificationName,
                        asyncOperationPatterns
                    )
                }
            }
        }
    }
}
