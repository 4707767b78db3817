/*
 * Checks how send-receive scenarios from the pairing spec are paired and turned into contract
 * tests. Inline examples pair by name. A spec given as text has a blank specification name.
 * Examples under the EXAMPLES_DIR property each add a test. A partial example aimed at an Avro
 * channel gets a binary send message. Tests come from the executor, from AsyncApiSpecification, or
 * from SendReceiveScenario.from directly.
 */
package io.ralraro.async.scenario

import io.ralraro.async.executor.RequestReplyAsyncTestExecutor
import io.ralraro.async.patterns.AvroPattern
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.spec.AsyncApiSpecification
import io.ralraro.async.test.SendReceiveContractTest
import io.ralraro.async.v3.spec.AsyncAction
import io.ralraro.async.v3.spec.AsyncOperationPattern
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.value.BinaryValue
import java.io.File
import java.nio.file.Files
import org.apache.avro.Schema
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class SendReceiveScenarioPairingTest {
    private val dir = File("src/test/resources/async/requestreply")
    private val spec = File(dir, "pairing.yaml")

    @Test
    fun `inline examples pair by name and an unpaired publish example gives no test`() {
        // The executor is built without being started, since only the generated tests are
        // inspected.
        val tests = RequestReplyAsyncTestExecutor.fromAsyncAPIFiles(listOf(spec.path)).generateContractTests().toList()

        // The name lists the send channel, then the receive channels joined by a comma.
        assertThat(tests.map { it.testName }).containsExactly("placed: SEND | orders.request, RECEIVE | orders.reply, orders.audit")
        val placed = tests.single() as SendReceiveContractTest
        // The specification name is the spec file name pairing.yaml without its extension.
        assertThat(placed.specificationName).isEqualTo("pairing")
        assertThat(placed.sendMessage.headers).isEqualTo(mapOf("corr" to "c1"))
        // Two receive messages are expected, with these payloads in this order.
        assertThat(placed.receiveMessages.map { it.payload }).containsExactly("""{"status":"done"}""", """{"id":1}""")
    }

    @Test
    fun `a spec given as text pairs its inline examples under a blank specification name`() {
        val tests = AsyncApiSpecification.fromSpec(spec.readText()).toAsyncFeature().generateContractTests()

        assertThat(tests.map { (it as SendReceiveContractTest).specificationName to it.exampleName }).containsExactly("" to "placed")
    }

    @Test
    fun `externalised examples under EXAMPLES_DIR each give a test, and a malformed one a failing test`() {
        // The property is set only while the tests are built and is cleared in finally, so the
        // other tests see only the inline examples.
        System.setProperty("EXAMPLES_DIR", File(dir, "examples").path)
        val tests = try {
            RequestReplyAsyncTestExecutor.fromAsyncAPIFiles(listOf(spec.path)).generateContractTests().associateBy { it.testName.substringBefore(":") }
        } finally {
            System.clearProperty("EXAMPLES_DIR")
        }

        // placed is the inline example seen in the first test; the other three names come from the
        // examples directory.
        assertThat(tests.keys).containsExactlyInAnyOrder("placed", "from-file", "unnamed", "broken")
        val fromFile = tests.getValue("from-file") as SendReceiveContractTest
        // Whitespace is removed before comparing, so only the JSON content is checked.
        assertThat(fromFile.sendMessage.payload.filterNot { it.isWhitespace() }).isEqualTo("""{"id":5}""")
        assertThat(fromFile.sendMessage.headers).isEqualTo(mapOf("corr" to "c5", "attempt" to "2"))
        assertThat(fromFile.receiveMessages.map { it.topic to it.headers }).containsExactly("orders.reply" to mapOf("corr" to "c5"))
        // broken is generated like any other test and fails only when executed, here against an
        // executor with no specs.
        val broken = tests.getValue("broken").execute(RequestReplyAsyncTestExecutor(emptyList()))
        assertThat(broken.isSuccess).isFalse()
        assertThat(broken.errorMessage).contains("not in the correct format")
    }

    @Test
    fun `a partial example on an Avro topic is sent as Avro, and a reply that does not decode fails the match`() {
        val schema = Schema.Parser().parse("""{"type": "record", "name": "Order", "fields": [{"name": "status", "type": "string"}]}""")
        val avro = AvroPattern(AnythingPattern, schema)
        val file = Files.createTempFile("partial", ".json").toFile().apply {
            // The partial example publishes a JSON object on orders.request and lists no subscribe
            // messages.
            writeText("""{"partial": {"publish": {"topic": "orders.request", "payload": {"status": "new"}}, "subscribe": []}}""")
            deleteOnExit()
        }

        // orders.request is given a RECEIVE operation whose message pattern is the Avro one.
        val scenario = SendReceiveScenario.from(file, "orders", listOf(AsyncOperationPattern("orders.request", AsyncAction.RECEIVE, MessagePattern(avro))), Resolver())

        // The JSON payload from the file becomes a binary send message.
        assertThat((scenario as SendReceiveScenario).sendMessage.isBinary).isTrue()
        assertThat(scenario.isPartial).isTrue()
        // JSON text given as bytes does not decode as this Avro record, so matching fails.
        assertThat(avro.matches(BinaryValue("""{"status": "done"}""".toByteArray()), Resolver())).isInstanceOf(Result.Failure::class.java)
    }
}
