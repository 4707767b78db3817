/*
 * Runs the async `test` command against a real in-memory Kafka broker on a free port, while a
 * background thread plays the service under test. The thread consumes order and refund requests
 * and sends replies that copy each request's orderId and headers. The refund reply carries a
 * status the spec does not allow, so the command must exit 1, and the CTRF report must show one
 * pass, one failure and the LOST value. In finally, the thread is stopped through the
 * AtomicBoolean and joined before the broker stops, so it never polls a dead broker.
 */
package io.ralraro.async.test

import application.findRandomFreePort
import io.ralraro.async.cli.AsyncCommandRunner
import io.ralraro.async.inmemory.KafkaBroker
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class TestCommandKafkaTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `test runs the spec's exchanges against a service on Kafka, reports them and exits 1 on a failing reply`() {
        val port = findRandomFreePort()
        // The broker keeps its log directory under tmp, so nothing outlives the test.
        val broker = KafkaBroker(host = "localhost", port = port, logDir = File(tmp, "kafka").path).also { it.start() }
        // Shared by the producer and the consumer, which each add their own serializer settings.
        val bootstrap = mapOf<String, Any>("bootstrap.servers" to "localhost:$port")
        File(tmp, "orders.yaml").writeText(javaClass.getResource("/testcommand/orders.yaml")!!.readText())
        val config = File(tmp, "ralraro.yaml").apply {
            writeText("sources: [{provider: filesystem, test: [orders.yaml]}]\nreportDir: reports\n" +
                "test: {servers: [{host: 'localhost:$port', protocol: kafka}]}\n")
        }
        // The service under test: replies to order requests by the schema, to refund requests with a status it lacks.
        val running = AtomicBoolean(true)
        val responder = thread {
            // The producer and the consumer are closed by use when the loop ends. The consumer
            // reads from the earliest offset so it misses no request sent before it joined, and
            // its 200 ms metadata age lets it see topics created while it runs.
            KafkaProducer<String, String>(bootstrap + mapOf("key.serializer" to StringSerializer::class.java, "value.serializer" to StringSerializer::class.java)).use { producer ->
                KafkaConsumer<String, String>(bootstrap + mapOf("group.id" to "responder", "auto.offset.reset" to "earliest", "metadata.max.age.ms" to 200,
                    "key.deserializer" to StringDeserializer::class.java, "value.deserializer" to StringDeserializer::class.java)).use { consumer ->
                    consumer.subscribe(listOf("order-requests", "refund-requests"))
                    // running is checked between polls of at most 200 ms, so setting it false
                    // stops the loop within about one poll.
                    while (running.get()) consumer.poll(Duration.ofMillis(200)).forEach { request ->
                        val orderId = Regex("\"orderId\"\\s*:\\s*(-?\\d+)").find(request.value())!!.groupValues[1]
                        // order-requests gets ACCEPTED on order-replies, and anything else (here
                        // only refund-requests) gets LOST on refund-replies.
                        val (topic, status) = if (request.topic() == "order-requests") "order-replies" to "ACCEPTED" else "refund-replies" to "LOST"
                        // Writes to partition 0 with a null key and the request's own headers.
                        // get() blocks until the broker acknowledges, so an error surfaces on this
                        // thread.
                        producer.send(ProducerRecord<String, String>(topic, 0, null as String?, """{"orderId": $orderId, "status": "$status"}""", request.headers())).get()
                    }
                }
            }
        }
        try {
            System.setProperty("RALRARO_CONFIG", config.path)
            val exitCode = AsyncCommandRunner().commandLine().execute("--reply-timeout", "8000")

            // 1 because the refund exchange fails, even though the order exchange passes.
            assertThat(exitCode).isEqualTo(1)
            val report = File(tmp, "reports/async/test/ctrf-report.json").readText()
            // Reads the first number after "passed" in the JSON text. The same is done for
            // "failed" below.
            assertThat(Regex("\"passed\"\\s*:\\s*(\\d+)").find(report)!!.groupValues[1]).isEqualTo("1")
            assertThat(Regex("\"failed\"\\s*:\\s*(\\d+)").find(report)!!.groupValues[1]).isEqualTo("1")
            assertThat(report).contains("LOST")
        } finally {
            listOf("RALRARO_CONFIG", "RALRARO_KAFKA_EXAMPLES_DIR", "RALRARO_ASYNC_REPLY_TIMEOUT", "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").forEach(System::clearProperty)
            // The loop is told to stop before the join, or join would wait out its full 5 s.
            running.set(false)
            responder.join(5000)
            broker.stop()
        }
    }
}
