/*
 * Checks the rules the async test command rests on, one at a time. These cover which handler each
 * kind of operation gets, the retry delay sums, how reply patterns match on correlation id and on
 * example values, AsyncAPI 2 loading, how thrown tests are reported, where the overlay comes from,
 * and lenient against strict example loading. Most tests load kinds.yaml through subscribers() and
 * pick an operation by its id. The tests that run the command or read the config set
 * RALRARO_CONFIG and clear it in finally.
 */
package io.ralraro.async.test

import application.findRandomFreePort
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.ExecutionMode
import io.ralraro.async.cli.AsyncCommandRunner
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.handler.factory.OperationHandlerFactory
import io.ralraro.async.message.MessageValue
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern2.readOverlayText
import io.ralraro.async.retry.ExponentialBackoffRetryStrategy
import io.ralraro.async.retry.FixedDelayRetryStrategy
import io.ralraro.async.retry.LinearBackoffRetryStrategy
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.StringValue
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.assertj.core.api.SoftAssertions.assertSoftly
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class TestCommandRulesTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Loads the kinds.yaml resource in TEST mode and returns the channel subscribers that
     * toFeatures builds, one per exchange.
     */
    private fun subscribers() = File(javaClass.getResource("/testcommand/kinds.yaml")!!.toURI()).let { file ->
        AsyncSpec.loadSpec(SpecExecutionInfo(file, null, file.path), ExecutionMode.TEST)
            .toFeatures(RalraroConfig(), AsyncExternalConfig(), ExecutionMode.TEST, false).channels
    }

    @Test
    fun `each kind of exchange gets its handler`() {
        // Maps each operationId to the simple class name of the handler the factory creates.
        // associate keeps the last entry if an id repeats.
        val handlers = subscribers().associate { subscriber ->
            subscriber.scenario.operation.operationId to OperationHandlerFactory.createOperation(subscriber, subscriber.scenario, ExecutionMode.TEST)::class.simpleName
        }
        // containsAllEntriesOf lets the spec hold operations beyond these seven.
        assertThat(handlers).containsAllEntriesOf(mapOf(
            "notify" to "ReceiveHandler",
            "cancelOrder" to "ImmediateHandler",
            "processOrder" to "SendAndReceiveHandler",
            "sendReceipt" to "RetryHandler",
            "sendInvoice" to "SendWithRetryHandler",
            "processPayment" to "ReplyRetryHandler",
            "chargeCard" to "DeadLetterHandler",
        ))
    }

    @Test
    fun `retry delays follow each strategy, capped where a cap is given`() {
        // A 2 s start, times 3 per attempt, capped at 10 s: 2000, 6000, then 18000, which the cap
        // cuts to 10000, and 10000 again.
        assertThat((1..4).map { ExponentialBackoffRetryStrategy(2, 3, 10).delayFor(it) }).containsExactly(2000, 6000, 10000, 10000)
        // A 2 s start plus 3 s per attempt: 2000, 5000, 8000.
        assertThat((1..3).map { LinearBackoffRetryStrategy(2, 3).delayFor(it) }).containsExactly(2000, 5000, 8000)
        // With a 4 s cap, attempt 2 (5000) and attempt 3 (8000) each become 4000, so the total is
        // 10000.
        assertThat(LinearBackoffRetryStrategy(2, 3, 4).totalDelay(3)).isEqualTo(2000L + 4000 + 4000)
        // 5 s for each of 3 attempts gives 15000. Zero attempts add nothing.
        assertThat(FixedDelayRetryStrategy(5).totalDelay(3)).isEqualTo(15000)
        assertThat(FixedDelayRetryStrategy(5).totalDelay(0)).isEqualTo(0)
    }

    @Test
    fun `a reply matches the request only by its correlation id`() {
        val subscriber = subscribers().first { it.scenario.operation.operationId == "processOrder" }
        val pattern = subscriber.scenario.replyOperation!!.messagePattern
        // Replies differ only in their correlationId header, so any result below depends on that
        // id alone.
        fun reply(id: String) = MessageValue.create("order-replies", mapOf("correlationId" to id), parsedJSONObject("""{"orderId": 1, "status": "ACCEPTED"}"""))
        assertThat(pattern.matchCorrelationId(StringValue("order-1"), reply("order-1"), subscriber.resolver)!!.isSuccess()).isTrue()
        // Same payload, other id: the match fails.
        assertThat(pattern.matchCorrelationId(StringValue("order-1"), reply("order-9"), subscriber.resolver)!!.isSuccess()).isFalse()
    }

    @Test
    fun `a reply with other values than its example passes, unless the values are validated`() {
        val subscriber = subscribers().first { it.scenario.operation.operationId == "processOrder" }
        val pattern = subscriber.scenario.replyOperation!!.messagePattern
        val reply = MessageValue.create("order-replies", mapOf("correlationId" to "order-1"), parsedJSONObject("""{"orderId": 1, "status": "REJECTED"}"""))
        val resolver = subscriber.resolver
        // When example values are not enforced, a reply that fits the schema passes whatever its
        // values.
        assertThat(pattern.matchMessage(reply, resolver, pattern.findExample("book"), willFailOnExamples = false).isSuccess()).isTrue()
        // When examples are enforced, the report names the value the book example expects.
        assertThat(pattern.matchMessage(reply, resolver, pattern.findExample("book"), willFailOnExamples = true).reportString()).contains("ACCEPTED")
    }

    @Test
    fun `an AsyncAPI 2 channel keeps its publish and subscribe messages apart, and its schemas keep their types on every load`() {
        // One AsyncAPI 2 channel carries publish and subscribe messages, and note is nullable
        // through a type array.
        val spec = File(tmp, "orders.yaml").apply { writeText("""
            asyncapi: 2.6.0
            info: {title: Orders, version: 1.0.0}
            channels:
              orders:
                publish: {message: {${'$'}ref: '#/components/messages/PlaceOrder'}}
                subscribe: {message: {${'$'}ref: '#/components/messages/OrderPlaced'}}
            components:
              messages:
                PlaceOrder:
                  payload: {type: object, properties: {id: {type: integer}, note: {type: [string, 'null']}}}
                  examples: [{name: book, payload: {id: 1, note: gift}}]
                OrderPlaced:
                  payload: {type: object, properties: {status: {type: string}}}
                  examples: [{name: book, payload: {status: PLACED}}]
        """.trimIndent()) }
        // toFeatures reads the operations again after the spec's own load.
        val subscriber = AsyncSpec.loadSpec(SpecExecutionInfo(spec, null, spec.path), ExecutionMode.TEST)
            .toFeatures(RalraroConfig(), AsyncExternalConfig(), ExecutionMode.TEST, false).channels.single()
        // The channel yields a single subscriber, whose scenario holds both messages.
        val exchange = subscriber.scenario
        fun matches(payload: String) = exchange.operation.messagePattern
            .matchMessage(MessageValue.create("orders", emptyMap(), parsedJSONObject(payload)), subscriber.resolver).isSuccess()
        assertSoftly { softly ->
            softly.assertThat(exchange.operation.messagePattern.name to exchange.replyOperation?.messagePattern?.name).isEqualTo("PlaceOrder" to "OrderPlaced")
            // null is accepted for the string-or-null note.
            softly.assertThat(matches("""{"id": 1, "note": null}""")).`as`("nullable").isTrue()
            // 1.5 is rejected for the integer id.
            softly.assertThat(matches("""{"id": 1.5}""")).`as`("integer").isFalse()
        }
    }

    @Test
    fun `a test that throws is reported as failed, whether a before fixture failed or the broker could not be reached`() {
        // Two receive operations on an ibmmq server. Only post gets an example file, with a before
        // fixture.
        File(tmp, "ledger.yaml").writeText("""
            asyncapi: 3.0.0
            info: {title: Ledger, version: 1.0.0}
            servers: {mq: {host: 'localhost:1414', protocol: ibmmq}}
            channels:
              postings: {address: POSTINGS, messages: {Posting: {payload: {type: object, properties: {cents: {type: integer}}}}}}
              refunds: {address: REFUNDS, messages: {Refund: {payload: {type: object, properties: {cents: {type: integer}}}}}}
            operations:
              post: {action: receive, channel: {${'$'}ref: '#/channels/postings'}, messages: [{${'$'}ref: '#/channels/postings/messages/Posting'}]}
              refund: {action: receive, channel: {${'$'}ref: '#/channels/refunds'}, messages: [{${'$'}ref: '#/channels/refunds/messages/Refund'}]}
        """.trimIndent())
        File(tmp, "ledger_examples").mkdirs()
        // The fixture's script prints "closed" while "open" is expected, so the before step fails.
        File(tmp, "ledger_examples/post.json").writeText("""{"name": "post", "receive": {"topic": "POSTINGS", "payload": {"cents": 5}},
            "before": [{"type": "script", "scripts": [{"command": ["sh", "-c", "echo closed"], "expectedOutput": "open"}]}]}""")
        val config = File(tmp, "ralraro.yaml").apply {
            // The host points at a port found free, so the connection is expected to fail.
            writeText("sources: [{provider: filesystem, test: [ledger.yaml]}]\nreportDir: reports\n" +
                "test: {servers: [{host: 'localhost:${findRandomFreePort()}', protocol: ibmmq, adminCredentials: {queue.manager: QM1}}]}\n")
        }
        try {
            System.setProperty("RALRARO_CONFIG", config.path)
            // Exit 1, because both tests throw rather than pass.
            assertThat(AsyncCommandRunner().commandLine().execute("--reply-timeout", "2000")).isEqualTo(1)
        } finally {
            listOf("RALRARO_CONFIG", "RALRARO_KAFKA_EXAMPLES_DIR", "RALRARO_ASYNC_REPLY_TIMEOUT", "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").forEach(System::clearProperty)
        }
        val results = ObjectMapper().readTree(File(tmp, "reports/async/test/ctrf-report.json")).path("results")
        // Both operations are counted as failed, one through the fixture and one through the
        // connection.
        assertThat(results.path("summary").path("failed").asInt()).isEqualTo(2)
        // One failure message must name the before fixture, and the other must carry the broker's
        // error text.
        assertThat(results.path("tests").map { it.path("message").asText() }).anySatisfy { assertThat(it).contains("before fixture") }
            .anySatisfy { assertThat(it).contains("JMSWMQ0018") }
    }

    @Test
    fun `the overlay comes from the config, then --overlay, then the file beside the spec`() {
        // A bare spec is enough, because only the overlay lookup runs.
        val spec = File(tmp, "orders.yaml").apply { writeText("asyncapi: 3.0.0") }
        File(tmp, "orders_overlay.yaml").writeText("beside")
        File(tmp, "config-overlay.yaml").writeText("config")
        File(tmp, "flag-overlay.yaml").writeText("flag")
        // The config file does not exist yet, so the first lookup runs without a config.
        val config = File(tmp, "ralraro.yaml")
        try {
            System.setProperty("RALRARO_CONFIG", config.path)
            // Only the file beside the spec exists as a source, so it wins.
            assertThat(readOverlayText(spec, ExecutionMode.TEST)).isEqualTo("beside")
            // The property takes precedence over the file beside the spec.
            System.setProperty("RALRARO_OVERLAY_FILE", File(tmp, "flag-overlay.yaml").path)
            assertThat(readOverlayText(spec, ExecutionMode.TEST)).isEqualTo("flag")
            // An overlay named in the config takes precedence over the property.
            config.writeText("test: {overlay: config-overlay.yaml}\n")
            assertThat(readOverlayText(spec, ExecutionMode.TEST)).isEqualTo("config")
            // A missing config overlay throws instead of falling back to the property or to the
            // file beside the spec.
            config.writeText("test: {overlay: missing.yaml}\n")
            assertThatThrownBy { readOverlayText(spec, ExecutionMode.TEST) }.isInstanceOf(ContractException::class.java)
        } finally {
            System.clearProperty("RALRARO_CONFIG")
            System.clearProperty("RALRARO_OVERLAY_FILE")
        }
    }

    @Test
    fun `an invalid example is skipped when lenient and stops the load when strict`() {
        // Valid JSON with no messages, and JSON cut off mid-object: both are invalid as examples.
        val noMessages = File(tmp, "empty.json").apply { writeText("""{"name": "empty"}""") }
        val broken = File(tmp, "broken.json").apply { writeText("""{"name": "broken", "receive": """) }
        listOf(noMessages, broken).forEach { file ->
            assertThat(ExternalisedExample.from(file, ExecutionMode.TEST, strictMode = false)).isNull()
            assertThatThrownBy { ExternalisedExample.from(file, ExecutionMode.TEST, strictMode = true) }
                .isInstanceOf(ContractException::class.java).hasMessageContaining(file.name)
        }
    }
}
