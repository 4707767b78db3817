/*
 * Integration tests that run against one Kafka broker, started in process once for the whole class
 * on a free port. They cover KafkaMock both with its own in-memory broker and attached to the
 * shared one, the kafka-test command run as a child JVM, tests generated from a spec file, and
 * trigger validation. Each test first copies its files from the /kafkatools resources into the
 * JUnit temp directory. It then points the RALRARO_CONFIG system property at a config naming that
 * spec before creating any mock. Records stay in the shared broker between tests, so the fetch
 * test starts its consumer at the end of its topic to skip what other tests produced there.
 */
package io.ralraro.kafka

import application.findRandomFreePort
import io.ralraro.async.inmemory.KafkaBroker
import io.ralraro.kafka.mock.KafkaClient
import io.ralraro.kafka.mock.KafkaMessage
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.KafkaTestExecutor
import io.ralraro.kafka.mock.spec.AsyncApiSpecification
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KafkaToolsTest {
    @TempDir
    lateinit var tmp: File

    /**
     * Made at construction, when tmp is not yet injected, because the broker is built in a field
     * initializer; it is removed in stopBroker.
     */
    private val brokerDir = Files.createTempDirectory("kafkatools").toFile()
    /**
     * The port of the shared broker, which connectWithBroker, create and kafka-test's --port all
     * use.
     */
    private val port = findRandomFreePort()
    private val broker = KafkaBroker(host = "localhost", port = port, logDir = File(brokerDir, "kafka").path)

    @BeforeAll
    fun startBroker() = broker.start()

    @AfterAll
    fun stopBroker() {
        // The broker is stopped before its log directory is deleted, so no files are still in use
        // when they are removed.
        broker.stop()
        brokerDir.deleteRecursively()
    }

    /**
     * System properties are JVM-wide, so clearing them keeps one test's config and API port from
     * reaching the next test.
     */
    @AfterEach
    fun clearProperties() = listOf("RALRARO_CONFIG", "API_SERVER_PORT").forEach(System::clearProperty)

    /**
     * Copies the classpath resource /kafkatools/<name> to the same relative path under tmp,
     * creating parent folders for names such as examples/create.json; a missing resource fails on
     * the !! with a NullPointerException.
     */
    private fun resource(name: String) = File(tmp, name).apply { parentFile.mkdirs(); writeText(KafkaToolsTest::class.java.getResource("/kafkatools/$name")!!.readText()) }

    private fun useConfig(kind: String, spec: String) {
        resource(spec)
        // For example, useConfig("stub", "orders.yaml") writes "sources: [{provider: filesystem,
        // stub: [orders.yaml]}]" to tmp/ralraro.yaml and sets RALRARO_CONFIG to that path.
        System.setProperty("RALRARO_CONFIG", File(tmp, "ralraro.yaml").apply { writeText("sources: [{provider: filesystem, $kind: [$spec]}]\n") }.path)
    }

    @Test
    fun `the in-memory mock sorts messages, answers on its API and verifies one expectation met and one missed`() {
        useConfig("stub", "orders.yaml")
        val apiPort = findRandomFreePort()
        System.setProperty("API_SERVER_PORT", "$apiPort")
        val mockPort = findRandomFreePort()
        // This mock gets its own broker on mockPort, separate from the class broker, with its logs
        // kept in the test's temp directory.
        val mock = KafkaMock.startInMemoryBroker(kafkaPort = mockPort, kafkaLogDir = File(tmp, "mock-logs").path)
        // Set once the verifying stop has run, so the finally block stops the mock only if that
        // stop was not reached, and never stops it twice.
        var stopped = false
        try {
            mock.waitForAllTopicsToBeCreated()
            val http = HttpClient.newHttpClient()
            fun call(method: String, path: String, body: String? = null): HttpResponse<String> = http.send(
                HttpRequest.newBuilder(URI.create("http://localhost:$apiPort/_ralraro/$path")).header("Content-Type", "application/json")
                    .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString())

            // Two expectations: the first is met by the trigger below, which carries the header
            // orderCorrelationId 42; nothing is ever sent to payOrder.commandRequest, so the
            // second must be reported as missed.
            val expectations = call("POST", "expectations",
                """[{"topic": "createOrder.commandRequest", "count": 1, "headers": {"orderCorrelationId": "42"}}, {"topic": "payOrder.commandRequest", "count": 1}]""")
            assertThat(expectations.statusCode()).isEqualTo(200)
            mock.trigger("createOrder.commandRequest", listOf("""{"payload": {"name": "pen"}, "headers": {"orderCorrelationId": "42"}}"""))
            // This reply is produced with a plain client, not through trigger, and the assertions
            // below expect it among the invalid messages.
            KafkaClient("localhost:$mockPort").produce(KafkaMessage("createOrder.commandReply", null, """{"orderId": "seven"}"""))
            // Waits for both messages, the triggered request and the reply, for up to 10000 ms.
            mock.awaitMessages(2, 10000)

            assertThat(mock.validMessages.map { it.topic }).containsExactly("createOrder.commandRequest")
            assertThat(mock.invalidMessages.map { it.kafkaMessage.topic }).containsExactly("createOrder.commandReply")
            // The check uses the payload alone, without the payload/headers envelope that trigger
            // took.
            assertThat(mock.checkIfMessageReceived(KafkaMessage("createOrder.commandRequest", null, """{"name": "pen"}"""))).isTrue()
            val missed = "Expected 1 message on topic: payOrder.commandRequest, but did not receive any message"
            // The same missed-expectation text is expected again from stop(verify = true) below.
            assertThat(call("GET", "verify").body()).contains("\"success\":false").contains(missed)
            assertThat(call("GET", "state").body()).contains("\"validMessages\":[{\"topic\":\"createOrder.commandRequest\"")

            // stopped is set before any assertion runs, so a failing assertion does not cause a
            // second stop in finally.
            val result = mock.stop(verify = true, verifyTimeoutInMilliSeconds = 5000).also { stopped = true }
            assertThat(result.success).isFalse()
            assertThat(result.errors).containsExactly(missed)
        } finally {
            if (!stopped) mock.stop(verify = false)
        }
    }

    @Test
    fun `kafka-test runs two request and reply pairs in the workflow's order, carrying a stored value, and writes the reports`() {
        listOf("orders.yaml", "workflow.json", "examples/create.json", "examples/pay.json").forEach(::resource)
        // The spec is listed under test here, not stub, so the command runs tests against it.
        File(tmp, "ralraro.yaml").writeText("sources: [{provider: filesystem, test: [orders.yaml]}]\n")
        // The service under test: a created order gets id 7; paying succeeds only for that id.
        val running = AtomicBoolean(true)
        // The service reads both request topics from the earliest offset and replies on the topic
        // with Request replaced by Reply, copying the request headers. For example, {"orderId": 7}
        // on payOrder.commandRequest gets {"status": "paid"} on payOrder.commandReply.
        val service = thread {
            val settings = mapOf<String, Any>("bootstrap.servers" to "localhost:$port")
            KafkaProducer<String, String>(settings + mapOf("key.serializer" to StringSerializer::class.java, "value.serializer" to StringSerializer::class.java)).use { producer ->
                KafkaConsumer<String, String>(settings + mapOf("auto.offset.reset" to "earliest",
                    "key.deserializer" to StringDeserializer::class.java, "value.deserializer" to StringDeserializer::class.java)).use { consumer ->
                    consumer.assign(listOf(TopicPartition("createOrder.commandRequest", 0), TopicPartition("payOrder.commandRequest", 0)))
                    // The 200 ms poll lets the loop see running set to false soon after the
                    // finally block clears it.
                    while (running.get()) consumer.poll(Duration.ofMillis(200)).forEach { request ->
                        val reply = when {
                            request.topic().startsWith("createOrder") -> """{"orderId": 7}"""
                            // The \b keeps an id such as 70 from matching, and \s* allows spaces
                            // around the colon.
                            Regex("\"orderId\"\\s*:\\s*7\\b").containsMatchIn(request.value()) -> """{"status": "paid"}"""
                            else -> """{"status": 0}"""
                        }
                        // get() blocks until the reply is acknowledged, so each reply is written
                        // before the next request is handled.
                        producer.send(ProducerRecord(request.topic().replace("Request", "Reply"), 0, "", reply, request.headers())).get()
                    }
                }
            }
        }
        try {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val output = File(tmp, "kafka-test.log")
            // Runs the CLI's main in a child JVM with this test's classpath, passing the config as
            // a -D property. stderr is merged into kafka-test.log, which becomes the assertion's
            // description if the exit code is not 0.
            val process = ProcessBuilder(java, "-DRALRARO_CONFIG=${File(tmp, "ralraro.yaml").path}", "-cp", System.getProperty("java.class.path"),
                "io.ralraro.async.cli.MainKt", "kafka-test", "--port=$port", "--correlationIdentifier=orderCorrelationId",
                "--examplesDirPath=${File(tmp, "examples").path}", "--workflowFilePath=${File(tmp, "workflow.json").path}",
                "--reportsDir=${File(tmp, "reports").path}", "--waitMessageTimeout=8000")
                .directory(tmp).redirectErrorStream(true).redirectOutput(output).start()
            // Fails the test if the command has not finished within 120 seconds.
            assertThat(process.waitFor(120, TimeUnit.SECONDS)).isTrue()

            assertThat(process.exitValue()).describedAs(output.readText()).isEqualTo(0)
            val xml = File(tmp, "reports/TEST-junit-jupiter.xml").readText()
            assertThat(xml).contains("""spec="orders.yaml"""", """tests="2"""", """failures="0"""", """errors="0"""", """skipped="0"""")
            // Checks the order of the testcase names in the report: createOrder, then payOrder.
            assertThat(Regex("<testcase name=\"(\\w+)\"").findAll(xml).map { it.groupValues[1] }.toList()).containsExactly("createOrder", "payOrder")
            // The payOrder request sent by the command carried orderId 7, a value that only the
            // service's createOrder reply supplied.
            assertThat(xml.substringAfter("<property name=\"payOrder.commandRequest\"").substringBefore("</property>")).contains("\"orderId\" : 7")
            assertThat(File(tmp, "reports/ralraro-report.html")).exists()
            assertThat(File(tmp, "reports/ralraro-report.json").readText()).contains("\"SuccessRate\": 100")
        } finally {
            running.set(false)
            service.join(5000)
        }
    }

    @Test
    fun `tests generated from a spec are sent and received as valid messages`() {
        useConfig("stub", "stock.yaml")
        // Attaches to the shared broker instead of starting one; the lambda selects the stub
        // contracts from each config source.
        val mock = KafkaMock.connectWithBroker(kafkaPort = port, consumeFromBeginning = true) { it.stubContracts }
        try {
            mock.waitForAllTopicsToBeCreated()
            val sent = mutableListOf<KafkaMessage>()
            val client = KafkaClient("localhost:$port")
            // Wraps the client so that every message the generated tests send is recorded, and
            // what the mock received can be compared with it.
            val executor = object : KafkaTestExecutor {
                override fun executeTest(kafkaMessage: KafkaMessage) = client.executeTest(kafkaMessage).also { sent.add(kafkaMessage) }
            }

            AsyncApiSpecification(File(tmp, "stock.yaml").path).generateTests().forEach { it.execute(executor) }
            // Waits for as many messages as were sent, for up to 10000 ms.
            mock.awaitMessages(sent.size, 10000)

            assertThat(sent.map { it.topic }).containsExactlyInAnyOrder("stock.reserve", "stock.release")
            assertThat(sent.first { it.topic == "stock.reserve" }.value).contains("A-1")
            // Every sent message must arrive as valid, compared as topic and value pairs in any
            // order.
            assertThat(mock.validMessages.map { it.topic to it.value }).containsExactlyInAnyOrderElementsOf(sent.map { it.topic to it.value })
            assertThat(mock.invalidMessages).isEmpty()
        } finally {
            mock.stop(verify = false)
        }
    }

    @Test
    fun `records already fetched when an unknown topic is found are still validated`() {
        useConfig("stub", "trigger.yaml")
        // Created without watching any topics; the test drives watchAllTopics itself below.
        val mock = KafkaMock.create(kafkaPort = port) { it.stubContracts }
        val partition = TopicPartition("stock.adjust", 0)
        // max.poll.records of 1 makes a poll return one record even when the consumer has fetched
        // both.
        KafkaConsumer<String, String>(mapOf("bootstrap.servers" to "localhost:$port", "max.poll.records" to 1,
            "key.deserializer" to StringDeserializer::class.java, "value.deserializer" to StringDeserializer::class.java)).use { consumer ->
            consumer.assign(listOf(partition))
            consumer.seekToEnd(listOf(partition))
            // seekToEnd is applied lazily; position() resolves the end offset now. This places the
            // start before D-1 and D-2 are produced but after any earlier records on stock.adjust.
            consumer.position(partition)
            listOf("D-1", "D-2").forEach { KafkaClient("localhost:$port").produce(KafkaMessage("stock.adjust", null, """{"sku": "$it"}""")) }
            // One record is returned; the other stays fetched in the consumer.
            assertThat(consumer.poll(Duration.ofSeconds(10)).count()).isEqualTo(1)

            // Calls the private watchAllTopics by reflection with this consumer, which still holds
            // D-2, and with stock.unknown as the unknown topic. javaPrimitiveType matches a Kotlin
            // non-null Boolean parameter, which is a primitive boolean.
            KafkaMock::class.java.getDeclaredMethod("watchAllTopics", List::class.java, Set::class.java, KafkaConsumer::class.java, Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(mock, listOf("stock.adjust"), setOf("stock.unknown"), consumer, false)
        }

        // D-1 was already taken by the poll above, so only D-2 reaches the mock.
        assertThat(mock.validMessages.map { it.value }).containsExactly("""{"sku": "D-2"}""")
    }

    @Test
    fun `trigger sends only messages that match the publish schema, and no more than the trial limit`() {
        useConfig("stub", "trigger.yaml")
        val mock = KafkaMock.create(kafkaPort = port) { it.stubContracts }
        val refused = mutableListOf<String>()

        // Two messages go to trigger. The second, which the assertions show fails validation, is
        // handed to the callback.
        val result = mock.trigger("stock.adjust", listOf("""{"payload": {"sku": "B-2"}}""", """{"payload": {"quantity": 1}}""")) { refused.add(it) }

        assertThat(result.result().isSuccess()).isFalse()
        // One validation result is kept per message, in the order the messages were given.
        assertThat(result.messageValidationResults.map { it.first.isSuccess() }).containsExactly(true, false)
        assertThat(refused.last()).isEqualTo("""{"payload": {"quantity": 1}}""")
        // One message sent above; nine more make ten, and the tenth of this list is refused.
        assertThatThrownBy { mock.trigger("stock.adjust", List(10) { """{"payload": {"sku": "C-$it"}}""" }) }
            .hasMessageContaining("exceeded the trial limit of 10 messages")
        // A topic that no loaded spec defines is refused with an exception, not a failed result.
        assertThatThrownBy { mock.trigger("stock.unknown", listOf("{}")) }.hasMessageContaining("not defined in any specification")
    }
}
