/*
 * Tests parts of the Kafka tools with hand-built inputs. Verifier is given expectations, valid and
 * invalid messages, and per-topic counts, and it must list one error per unmet case. Store carries
 * a value saved from one reply into a later request. The two AsyncAPI readers read one spec and
 * must agree on schemas. RalraroKafkaTestBase orders its workflow tests, and two HtmlReport
 * classes render the same JUnit XML.
 */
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
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.MessageData
import io.ralraro.kafka.mock.spec.AsyncApiSpecification
import io.ralraro.kafka.test.junit.RalraroKafkaTestBase
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class KafkaToolsRulesTest {
    @Test
    fun `the verifier compares valid message counts per topic with the expectations`() {
        // Builds a message with the given topic and headers, a null second argument and an empty
        // JSON object payload.
        fun message(topic: String, headers: Map<String, String> = emptyMap()) = KafkaMessage(topic, null, "{}", headers)
        // Each topic covers one case. met is satisfied. headers has one message with the wrong id.
        // mixed expects 2 but has 1 valid and 1 invalid. invalid has only an invalid message. spec
        // has messages but no expectation. unknown is counted but is in no spec.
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
        // containsExactly fixes the order: the expectations' errors as listed, then spec, then
        // unknown. met gives no error.
        assertThat(result.errors).containsExactly(
            "Expected 1 message on topic: headers with headers: 'id' set as '1', but received 1 message with valid payload schema without the expected headers",
            "Expected 2 messages on topic: mixed, but received 1 message with valid schema and 1 message with invalid schema.\nErrors:\nbad mixed",
            "Expected 1 message on topic: invalid, but received 1 message with invalid schema.\nErrors:\nbad invalid",
            "Expected no messages on topic: spec, but received 2 messages",
            "Received 1 message on topic: unknown which is not present in any specification"
        )
        // Without the flag, only the unknown-topic error is dropped, so 4 remain.
        assertThat(verifier(failIfMessagesFoundOnUnknownTopics = false).errors).hasSize(4).noneMatch { "unknown" in it }
    }

    @Test
    fun `the verifier fails when there are neither expectations nor messages, and passes when every expectation is met`() {
        // With no expectations, verification fails with exactly one error, even though there are
        // no messages at all.
        val nothing = Verifier(emptyList(), emptyList(), emptyMap(), emptyList(), listOf("a")).result()
        // One expectation, met by one valid message on its topic, gives success with no errors.
        val met = Verifier(listOf(Expectation("a", 1)), listOf(KafkaMessage("a", null, "{}")), mapOf("a" to 1), emptyList(), listOf("a")).result()

        assertThat(nothing.success).isFalse()
        assertThat(nothing.errors).containsExactly("Verification error: No expectations were set for verification.")
        assertThat(met.success).isTrue()
        assertThat(met.errors).isEmpty()
    }

    @Test
    fun `the store saves values from a reply and puts them into a later request at existing paths only`() {
        // store maps paths in the "created" reply to saved names, and replace maps paths in the
        // "pay" request to names. Each map has one path or name that never resolves.
        val workflow = Workflow(
            store = mapOf("created" to mapOf("order.id" to "ORDER_ID", "order.missing" to "NEVER_SAVED")),
            replace = mapOf("pay" to mapOf("payload.orderId" to "ORDER_ID", "payload.absent" to "ORDER_ID", "payload.note" to "NEVER_SAVED"))
        )
        val store = Store(workflow)
        val request = """{"payload": {"orderId": 0, "note": "x"}, "headers": {}}"""

        // Before anything is extracted, the request comes back unchanged.
        assertThat(parsedJSONObject(store.updateWithDataFromStore("pay", request))).isEqualTo(parsedJSONObject(request))
        store.extractDataFrom("created", """[{"order": {"id": 1}}]""")
        store.extractDataFrom("created", """{"order": {"id": 7}}""")

        // orderId becomes 7. payload.absent is not added because the path doesn't exist, and note
        // stays "x" because NEVER_SAVED was never saved.
        assertThat(parsedJSONObject(store.updateWithDataFromStore("pay", request)))
            .isEqualTo(parsedJSONObject("""{"payload": {"orderId": 7, "note": "x"}, "headers": {}}"""))
        // A step with no replace entry returns the request re-serialised through toStringLiteral,
        // not the raw text.
        assertThat(store.updateWithDataFromStore("other", request)).isEqualTo(parsedJSONObject(request).toStringLiteral())
        // A path through a non-object value returns UpdateFailed instead of throwing.
        assertThat(parsedJSONObject("""{"payload": 1}""").updateValue("payload.orderId", NumberValue(7))).isInstanceOf(UpdateFailed::class.java)
    }

    @Test
    fun `both spec readers keep a parameter's schema reference, a nullable component shared through allOf, whole integers and one dot per name gap`(@TempDir dir: File) {
        // The spec has a parameter schema given by $ref, Item shared through allOf and through a
        // direct $ref, and a channel name with two adjacent parameters.
        val yaml = """
            asyncapi: 2.6.0
            info: {title: s, version: '1'}
            channels:
              orders.{region}.created:
                parameters: {region: {schema: {${'$'}ref: '#/components/schemas/Region'}}}
                publish: {message: {payload: {allOf: [{${'$'}ref: '#/components/schemas/Item'}]}}}
              items:
                publish: {message: {payload: {${'$'}ref: '#/components/schemas/Item'}}}
              stock.{site}.{bin}.moved:
                publish: {message: {payload: {type: string}}}
            components:
              schemas:
                Region: {type: string}
                Item: {type: object, properties: {note: {type: [string, 'null']}, qty: {type: integer}}}
        """.trimIndent()

        // The Kafka reader fills region with eu and must yield exactly one feature.
        val feature = AsyncApiSpecification(File(dir, "spec.yaml").apply { writeText(yaml) }.path).toAsyncFeature()
            .parameterizeChannelPatterns(listOf(mapOf("region" to "eu"))).single()
        assertThat(feature.channelNames()).contains("orders.eu.created", "items")
        listOf("orders.eu.created", "items").forEach { topic ->
            val (pattern, resolver) = feature.findMessagePatternAndResolver(topic, "publish")!!
            // On both channels a null note matches and a fractional qty does not, so the allOf
            // path keeps Item's nullable and integer rules.
            assertThat(pattern.matches(pattern.parse(MessageData("""{"note": null}"""), resolver), resolver).isSuccess()).describedAs(topic).isTrue()
            assertThat(pattern.matches(pattern.parse(MessageData("""{"qty": 1.5}"""), resolver), resolver).isSuccess()).describedAs(topic).isFalse()
        }

        // The request/reply reader gets no parameter values.
        val requestReply = io.ralraro.async.spec.AsyncApiSpecification.fromSpec(yaml).toAsyncFeature().parameterizeChannelPatterns(emptyList()).single()
        // stock.{site}.{bin}.moved is found as stock.moved, with the two placeholders and the gap
        // between them leaving one dot.
        assertThat(requestReply.findMessagePatternAndResolver("stock.moved", "publish")).isNotNull()
        val (pattern, resolver) = requestReply.findMessagePatternAndResolver("items", "publish")!!
        assertThat(pattern.matches(pattern.parse(io.ralraro.async.models.MessageData("""{"note": null}"""), resolver), resolver).isSuccess()).isTrue()
        assertThat(pattern.matches(pattern.parse(io.ralraro.async.models.MessageData("""{"qty": 1.5}"""), resolver), resolver).isSuccess()).isFalse()
    }

    @Test
    fun `the workflow test runs every example of a topic, in topicOrder or else as generated`(@TempDir dir: File) {
        // Two createOrder examples and one payOrder example, each naming its topic's
        // commandRequest channel.
        listOf("create-pen" to "createOrder", "create-ink" to "createOrder", "pay" to "payOrder").forEach { (file, topic) ->
            File(dir, "$file.json").writeText("""{"channel": {"$topic.commandRequest": {"publish": {"message": {"payload": {}}}}}}""")
        }
        // initializeWith is called on the class, and a new instance's contractTest then runs on
        // that setup, so each call replaces the previous workflow.
        fun testNames(workflow: Workflow): List<String> {
            RalraroKafkaTestBase.initializeWith(KafkaMock(emptyList()), 1000, "id", dir.path, workflow,
                mapOf("createOrder.commandRequest" to "createOrder.commandReply", "payOrder.commandRequest" to "payOrder.commandReply"))
            return RalraroKafkaTestBase().contractTest().map { it.displayName }
        }

        // With no topicOrder, the tests come out in their generated order.
        assertThat(testNames(Workflow())).containsExactly("createOrder", "createOrder", "payOrder")
        // topicOrder puts payOrder first, and both createOrder examples still run after it.
        assertThat(testNames(Workflow(topicOrder = listOf("payOrder.commandRequest", "createOrder.commandRequest"))))
            .containsExactly("payOrder", "createOrder", "createOrder")
    }

    @Test
    fun `the HTML reports count an errored test as failed and show quoted output as text`(@TempDir dir: File) {
        // Two test cases: one skipped with an escaped HTML message, one errored. failures is 0, so
        // the error must be counted on its own.
        val xml = File(dir, "junit.xml").apply { writeText("""
            <testsuites><testsuite name="s" spec="s.yaml" tests="2" failures="0" errors="1" skipped="1" time="1">
            <testcase name="late" specName="s.yaml" time="0.5"><skipped message="reply was &lt;b&gt;late&lt;/b&gt;"/></testcase>
            <testcase name="broken" specName="s.yaml" time="0.5"><error message="no reply" details="{}"/></testcase>
            </testsuite></testsuites>
        """.trimIndent()) }

        // Both report classes render the same XML into dir, as async.html and kafka.html.
        io.ralraro.async.junit.report.HtmlReport(xml.path, dir.path).print("async")
        io.ralraro.kafka.test.reports.HtmlReport(xml.path, dir.path).print("kafka")

        // The escaped message stays escaped text rather than becoming bold markup, and the errored
        // case is styled with reject-bg.
        listOf("async", "kafka").map { File(dir, "$it.html").readText() }.forEach { html ->
            assertThat(html).contains("reply was &lt;b&gt;late&lt;/b&gt;", "<div class=\"reject-bg\">").doesNotContain("<b>late")
        }
        // The async report shows 50% for these two tests, one skipped and one errored.
        assertThat(File(dir, "async.html").readText()).contains("Success Rate</span> 50%")
    }
}
