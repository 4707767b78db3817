package io.ralraro.async.scenario

import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.RequestReplyExternalisedExample
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.test.SendReceiveContractTest
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class SendReceiveScenario(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>
) : AsyncScenario() {
    companion object {
        fun from(
            exampleFile: File,
            specificationName: String
        ) : AsyncScenario {
            val rawExample = exampleFile.readText()

            // Any decoding error becomes a FailureScenario named after the file, so one malformed
            // example fails alone.
            val example = try {
                Json.decodeFromString(RequestReplyExternalisedExample.serializer(), rawExample)
            } catch(e: Exception) {
                return FailureScenario(
                    specificationName,
                    exampleFile.nameWithoutExtension,
                    "The external example is not in the correct format. Please see if there are any missing or incorrect keys."
                )
            }

            val topic = example.publish.topic
            // Payloads are re-encoded to JSON text because KafkaMessage holds the payload as a
            // string.
            val sendMessage = KafkaMessage(
                topic,
                Json.encodeToString(JsonElement.serializer(), example.publish.payload)
            )
            // An empty subscribe list gives a test with no messages to receive.
            val receiveMessages = example.subscribe.map {
                KafkaMessage(
                    it.topic,
                    Json.encodeToString(JsonElement.serializer(), it.payload)
                )
            }

            return SendReceiveScenario(
                specificationName,
                exampleFile.nameWithoutExtension,
                sendMessage,
                receiveMessages
            )
        }
    }

    /**
     * Exactly one test per example file.
     */
    override fun generateTests(): List<AsyncContractTest> {
        return listOf(
            SendReceiveContractTest(
                specificationName,
                exampleName,
                sendMessage,
                receiveMessages
            )
        )
    }
}
