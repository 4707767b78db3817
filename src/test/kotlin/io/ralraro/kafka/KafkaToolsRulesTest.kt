package io.ralraro.kafka

import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.NumberValue
import io.ralraro.kafka.mock.KafkaMessage
import io.ralraro.kafka.mock.KafkaMessageError
import io.ralraro.kafka.mock.Verifier
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.test.Store
import io.ralraro.kafka.test.UpdateFailed
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.kafka.test.updateValue
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class KafkaToolsRulesTest {
    @Test
    fun `the verifier compares valid message counts per topic with the expectations`() {
        fun message(topic: String, headers: Map<String, String> = emptyMap()) = KafkaMessage(topic, null, "{}", headers)
        fun verifier(failIfMessagesFoundOnUnknownTopics: Boolean) = Verifier(
            expectations = listOf(Expectation("met", 1), Expectation("headers", 1, mapOf("id" to "1")), Expectation("mixed", 2), Expectation("invalid", 1)),
            validMessages = listOf(message("met"), message("headers", mapOf("id" to "2")), message("mixed"), message("spec"), message("spec")),
            topicMessageCounts = mapOf("met" to 1, "headers" to 1, "mixed" to 1, "spec" to 2, "unknown" to 1),
            invalidMessages = listOf(KafkaMessageError(message("mixed"), "bad mixed"), KafkaMessageError(message("invalid"), "bad invalid")),
            topicsInSpecs = listOf("met", "headers", "mixed", "invalid", "spec"),
            failIfMessagesFoundOnUnknownTopics = failIfMessagesFoundOnUnknownTopics
        ).result()

        val result = verifier(failIfMessagesFoundOnUnknownTopics = true)

        assertThat(result.success).isFalse()
        assertThat(result.errors).containsExactly(
            "Expected 1 message on topic: headers with headers: 'id' set as '1', but received 1 message with valid payload schema without the expected headers",
            "Expected 2 messages on topic: mixed, but received 1 message with valid schema and 1 message with invalid schema.\nErrors:\nbad mixed",
            "Expected 1 message on topic: invalid, but received 1 message with invalid schema.\nErrors:\nbad invalid",
            "Expected no messages on topic: spec, but received 2 messages",
            "Received 1 message on topic: unknown which is not present in any specification"
        )
        assertThat(verifier(failIfMessagesFoundOnUnknownTopics = false).errors).hasSize(4).noneMatch { "unknown" in it }
    }

    @Test
    fun `the verifier fails when there are neither expectations nor messages, and passes when every expectation is met`() {
        val nothing = Verifier(emptyList(), emptyList(), emptyMap(), emptyList(), listOf("a")).result()
        val met = Verifier(listOf(Expectation("a", 1)), listOf(KafkaMessage("a", null, "{}")), mapOf("a" to 1), emptyList(), listOf("a")).result()

        assertThat(nothing.success).isFalse()
        assertThat(nothing.errors).containsExactly("Verification error: No expectations were set for verification.")
        assertThat(met.success).isTrue()
        assertThat(met.errors).isEmpty()
    }

    @Test
    fun `the store saves values from a reply and puts them into a later request at existing paths only`() {
        val workflow = Workflow(
            store = mapOf("created" to mapOf("order.id" to "ORDER_ID", "order.missing" to "NEVER_SAVED")),
            replace = mapOf("pay" to mapOf("payload.orderId" to "ORDER_ID", "payload.absent" to "ORDER_ID", "payload.note" to "NEVER_SAVED"))
        )
        val store = Store(workflow)
        val request = """{"payload": {"orderId": 0, "note": "x"}, "headers": {}}"""

        assertThat(parsedJSONObject(store.updateWithDataFromStore("pay", request))).isEqualTo(parsedJSONObject(request))
        store.extractDataFrom("created", """[{"order": {"id": 1}}]""")
        store.extractDataFrom("created", """{"order": {"id": 7}}""")

        assertThat(parsedJSONObject(store.updateWithDataFromStore("pay", request)))
            .isEqualTo(parsedJSONObject("""{"payload": {"orderId": 7, "note": "x"}, "headers": {}}"""))
        assertThat(store.updateWithDataFromStore("other", request)).isEqualTo(parsedJSONObject(request).toStringLiteral())
        assertThat(parsedJSONObject("""{"payload": 1}""").updateValue("payload.orderId", NumberValue(7))).isInstanceOf(UpdateFailed::class.java)
    }
}
