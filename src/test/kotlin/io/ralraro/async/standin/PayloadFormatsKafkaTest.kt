package io.ralraro.async.standin

import application.findRandomFreePort
import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.exchange.Action
import io.ralraro.async.message.MessageValue
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.Resolver
import io.ralraro.core.value.BinaryValue
import io.ralraro.reporter.model.TestResult
import io.ralraro.async.cli.AsyncCommandRunner
import io.ralraro.async.inmemory.KafkaBroker
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.SchemaRegistryServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * `test` on Kafka with Avro payloads (schema from the stand-in registry, kinds DEFAULT and CONFLUENT) and XML payloads:
 * a message the service sends is validated, an invalid one fails, and the message `test` sends is in the kind's format;
 * the mock matches a valid Avro message and refuses an invalid one.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PayloadFormatsKafkaTest {
    /**
     * One temp directory serves the whole class and is deleted in stop. The PER_CLASS lifecycle
     * lets the non-static BeforeAll and AfterAll share this instance's fields.
     */
    private val tmp = kotlin.io.path.createTempDirectory("payload-formats").toFile()
    /**
     * The port is chosen once, so the broker, producer, consumer and every written config use the
     * same port.
     */
    private val port = findRandomFreePort()
    private val bootstrap = mapOf<String, Any>("bootstrap.servers" to "localhost:$port")
    private lateinit var broker: KafkaBroker
    private val registry = SchemaRegistryServer()
    private val schemaText = javaClass.getResource("/standin/avro/orders.avsc")!!.readText()
    private val schema = Schema.Parser().parse(schemaText)

    @BeforeAll
    fun start() {
        broker = KafkaBroker(host = "localhost", port = port, logDir = File(tmp, "kafka").path).also { it.start() }
        // The CONFLUENT test reads the schema id back from this subject.
        registry.register("orders-value", schemaText)
    }

    @AfterAll
    fun stop() {
        // The registry is closed first, then the broker, and the temp directory is removed last.
        registry.close()
        broker.stop()
        tmp.deleteRecursively()
    }

    @Test
    fun `DEFAULT kind reads the schema from the registry and carries plain Avro binary`() {
        // For DEFAULT the service's message is bare Avro binary with no header.
        val statuses = runAvro("DEFAULT") { record -> avroBytes(record) }

        assertThat(statuses).containsExactlyInAnyOrderEntriesOf(mapOf("send default-orders" to "passed", "send default-bad-orders" to "failed", "receive default-orders" to "passed"))
        // consume returns at most two records: the service's message produced earlier, then the
        // one `test` sent. last() takes the latter.
        val sent = consume("default-orders").last()
        // Decoding with the bare schema from byte 0 succeeds only if no header precedes the Avro
        // data.
        assertThat(GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(sent, null)).schema).isEqualTo(schema)
    }

    @Test
    fun `CONFLUENT kind sends through the Confluent serializer with the registry's schema id`() {
        // A fresh serializer is configured with the registry URL as a value serializer (isKey
        // false). Under default subject naming, it uses the subject confluent-orders-value.
        val statuses = runAvro("CONFLUENT") { record -> KafkaAvroSerializer().apply { configure(mapOf("schema.registry.url" to registry.url), false) }.serialize("confluent-orders", record)!! }

        assertThat(statuses).containsExactlyInAnyOrderEntriesOf(mapOf("send confluent-orders" to "passed", "send confluent-bad-orders" to "failed", "receive confluent-orders" to "passed"))
        val sent = consume("confluent-orders").last()
        val id = registry.subjects.getValue("orders-value").single()
        // In the Confluent wire format, byte 0 is the magic byte 0 and bytes 1 to 4 hold the
        // schema id. ByteBuffer reads them big-endian by default.
        assertThat(sent[0]).isEqualTo(0.toByte())
        assertThat(ByteBuffer.wrap(sent, 1, 4).int).isEqualTo(id)
        // The serializer's subject holds exactly the same id, so one id covers both subjects.
        assertThat(registry.subjects.getValue("confluent-orders-value")).containsExactly(id)
        // The Avro data starts after the 5-byte header, hence offset 5 and length size minus 5.
        val decoded = GenericDatumReader<GenericRecord>(schema).read(null, DecoderFactory.get().binaryDecoder(sent, 5, sent.size - 5, null))
        assertThat(decoded.get("item")).isNotNull()
        // A value the spec's pattern encodes itself carries the registry's id too.
        System.setProperty("RALRARO_CONFIG", File(tmp, "confluent/ralraro.yaml").path)
        // RALRARO_CONFIG is set only while the spec loads and is cleared in finally.
        val metadata = try { AsyncSpec.loadSpec(SpecExecutionInfo.from(File(tmp, "confluent/orders.yaml")), ExecutionMode.TEST).featureMetadata } finally { System.clearProperty("RALRARO_CONFIG") }
        // The first exchange's payload pattern generates a value on its own, and the cast expects
        // bytes back.
        val encoded = metadata.exchanges().first().operation.messagePattern.payloadPattern.generate(metadata.resolver) as BinaryValue
        // Bytes 1 to 4 of that generated value must hold the same registry id.
        assertThat(ByteBuffer.wrap(encoded.byteArray, 1, 4).int).isEqualTo(id)
    }

    @Test
    fun `XML payloads are validated against the spec's XML schema and compared as XML with the example`() {
        val dir = File(tmp, "xml").apply { mkdirs() }
        // The spec and the XSD are copied into the same directory.
        listOf("orders.yaml", "order.xsd").forEach { File(dir, it).writeText(javaClass.getResource("/standin/xml/$it")!!.readText()) }
        // The good message has a numeric id and an item. The bad one has a non-numeric id and no
        // item.
        produce("xml-orders", """<order xmlns="urn:shop"><id>7</id><item>pen</item></order>""".toByteArray())
        produce("xml-bad-orders", """<order xmlns="urn:shop"><id>seven</id></order>""".toByteArray())

        // An empty extra adds no schemaRegistry entry, and the topLevel line turns
        // validateResponseValues on for this run only.
        val (exitCode, statuses) = runTest(dir, "", "xml-", "validateResponseValues: true\n")

        // Exit code 1 is expected because the bad message's test fails.
        assertThat(exitCode).isEqualTo(1)
        assertThat(statuses).containsExactlyInAnyOrderEntriesOf(mapOf("send xml-orders" to "passed", "send xml-bad-orders" to "failed"))
    }

    // The service's message on <kind>-orders is encoded by `encode`; the same message cut short (invalid Avro) is on
    // <kind>-bad-orders. The mock then takes both off <kind>-orders: the one is matched, the other refused.
    private fun runAvro(kind: String, encode: (GenericRecord) -> ByteArray): Map<String, String> {
        // The lowercased kind names the directory, replaces PREFIX in the spec and starts the
        // topic names, so DEFAULT gives default-orders and default-bad-orders.
        val prefix = kind.lowercase()
        val dir = File(tmp, prefix).apply { mkdirs() }
        File(dir, "orders.yaml").writeText(javaClass.getResource("/standin/avro/orders.yaml")!!.readText().replace("PREFIX", prefix))
        val message = encode(GenericData.Record(schema).apply { put("id", 7); put("item", "pen") })
        produce("$prefix-orders", message)
        // copyOf with size minus 2 drops the last two bytes.
        produce("$prefix-bad-orders", message.copyOf(message.size - 2))

        // The registry kind and URL go into both the test and the mock sections of the config.
        val (exitCode, statuses) = runTest(dir, "schemaRegistry: {kind: $kind, url: '${registry.url}'}", "$prefix-")

        assertThat(exitCode).isEqualTo(1)
        // containsExactly also checks order: the full message must come first as Success, then the
        // truncated one as Failed.
        assertThat(mockResults(File(dir, "orders.yaml"), listOf(message, message.copyOf(message.size - 2)))).containsExactly(TestResult.Success, TestResult.Failed)
        return statuses
    }

    private fun mockResults(spec: File, payloads: List<ByteArray>): List<TestResult> {
        // Events are read only after the mock has stopped, one per handled payload.
        val events = CopyOnWriteArrayList<AsyncMockEvent>()
        val listener = object : AsyncMockListener { override fun onEvent(event: AsyncMockEvent) { events += event } }
        try {
            System.setProperty("RALRARO_CONFIG", File(spec.parentFile, "ralraro.yaml").path)
            // Each call gets a new free API port.
            System.setProperty("API_SERVER_PORT", findRandomFreePort().toString())
            val mock = AsyncMock.connectWithBroker("localhost", port, listOf(SpecExecutionInfo.from(spec)), listOf(listener)).also { it.start() }
            try {
                // Every received message first meets the licence check, which refuses here; the handling it guards is called directly.
                val handleMessage = mock.javaClass.getDeclaredMethod("handleMessage", MessageValue::class.java, List::class.java,
                    Resolver::class.java, AsyncSpec::class.java, AsyncProtocol::class.java).apply { isAccessible = true }
                val metadata = AsyncSpec.loadSpec(SpecExecutionInfo.from(spec), ExecutionMode.MOCK).featureMetadata
                // The payloads go to the channel address of the first RECEIVE exchange in the
                // spec.
                val topic = metadata.exchanges().first { it.operation.action == Action.RECEIVE }.operation.channelAddress
                payloads.forEach { payload ->
                    handleMessage.invoke(mock, MessageValue.create(topic, emptyMap(), BinaryValue(payload)), metadata.exchanges(), metadata.resolver,
                        metadata.spec, AsyncProtocol.KAFKA_PROTOCOL)
                }
            } finally {
                // The mock is stopped in finally, so it stops even if a handleMessage call throws.
                mock.stop(dumpReportsOnShutdown = false)
            }
        } finally {
            listOf("RALRARO_CONFIG", "API_SERVER_PORT").forEach(System::clearProperty)
        }
        // There is one result per event, in arrival order.
        return events.map { it.stubResult }
    }

    // Runs `test` reading each topic from its start; returns the exit code and the status of each test on the
    // channels starting with `prefix`, keyed "send <address>" or "receive <address>" as the report names them.
    private fun runTest(dir: File, extra: String, prefix: String, topLevel: String = ""): Pair<Int, Map<String, String>> {
        // extra is appended to the test and mock sections only when non-empty, so no stray comma
        // is written. DEFAULT gives, for example, "..., protocol: kafka}], schemaRegistry: {kind:
        // DEFAULT, url: '...'}}".
        val config = File(dir, "ralraro.yaml").apply {
            writeText("sources: [{provider: filesystem, test: [orders.yaml]}]\nreportDir: reports\n$topLevel" +
                "test: {servers: [{host: 'localhost:$port', protocol: kafka}]${if (extra.isEmpty()) "" else ", $extra"}}\n" +
                "mock: {servers: [{host: 'localhost:$port', protocol: kafka}]${if (extra.isEmpty()) "" else ", $extra"}}\n")
        }
        try {
            System.setProperty("RALRARO_CONFIG", config.path)
            System.setProperty("RALRARO_KAFKA_SEEK_TO_BEGINNING", "true")
            // The reply timeout of 8000 is passed on the command line.
            val exitCode = AsyncCommandRunner().commandLine().execute("--reply-timeout", "8000")
            // path() yields a missing node rather than null when results or tests is absent, and
            // iterating it gives an empty map.
            val tests = com.fasterxml.jackson.databind.ObjectMapper().readTree(File(dir, "reports/async/test/ctrf-report.json")).path("results").path("tests")
            return exitCode to tests.mapNotNull { test ->
                val (action, address) = Regex("Should (send|receive) a message on '([^']+)'").find(test.path("name").asText())?.destructured ?: return@mapNotNull null
                if (address.startsWith(prefix)) "$action $address" to test.path("status").asText() else null
            }.toMap()
        } finally {
            listOf("RALRARO_CONFIG", "RALRARO_KAFKA_SEEK_TO_BEGINNING", "RALRARO_KAFKA_EXAMPLES_DIR", "RALRARO_ASYNC_REPLY_TIMEOUT",
                "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").forEach(System::clearProperty)
        }
    }

    /**
     * The binary encoder buffers, so it is flushed before toByteArray; otherwise bytes would be
     * missing.
     */
    private fun avroBytes(record: GenericRecord): ByteArray = ByteArrayOutputStream().use { out ->
        EncoderFactory.get().binaryEncoder(out, null).also { GenericDatumWriter<GenericRecord>(schema).write(record, it) }.flush()
        out.toByteArray()
    }

    private fun produce(topic: String, value: ByteArray) =
        KafkaProducer<String, ByteArray>(bootstrap + mapOf("key.serializer" to StringSerializer::class.java, "value.serializer" to ByteArraySerializer::class.java)).use {
            // The record goes to partition 0 with a null key. get() waits for the acknowledgement
            // so the message is on the topic before the command runs.
            it.send(ProducerRecord(topic, 0, null, value)).get()
        }

    private fun consume(topic: String): List<ByteArray> =
        KafkaConsumer<String, ByteArray>(bootstrap + mapOf("group.id" to "check-$topic", "auto.offset.reset" to "earliest",
            "key.deserializer" to StringDeserializer::class.java, "value.deserializer" to ByteArrayDeserializer::class.java)).use { consumer ->
            consumer.subscribe(listOf(topic))
            val records = mutableListOf<ByteArray>()
            val end = System.currentTimeMillis() + 10_000
            // The loop stops at two records or after 10 s, polling 500 ms at a time. Fewer than
            // two records are returned as they are.
            while (records.size < 2 && System.currentTimeMillis() < end) consumer.poll(Duration.ofMillis(500)).forEach { records += it.value() }
            records
        }
}
