/*
 * Drives the request-reply executor, built from the orders spec, against an in-memory Kafka
 * broker, with a background thread standing in for the service that answers requests. The executor
 * is started first, then the responder begins reading requests. The generated tests are executed
 * one by one, and only after all of them is stop called; its verification must succeed on its own.
 * Results are keyed by the part of each test name before the first colon. Only placed and
 * unknown-ve are expected to pass.
 */
package io.ralraro.async.executor

import io.ralraro.async.inmemory.KafkaBroker
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class RequestReplyAsyncTestExecutorTest {
    private val spec = File("src/test/resources/async/requestreply/orders.yaml").absolutePath

    @Test
    fun `the generated tests pass a matching reply, fail a wrong payload or header, and pass a -ve example with no reply`() {
        // Binding port 0 on loopback lets the OS pick a free port; the socket is closed at once so
        // the broker can bind that port.
        val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val logDir = Files.createTempDirectory("rr-kafka").toString()
        val broker = KafkaBroker(host = "localhost", port = port, logDir = logDir).also { it.start() }
        // The port is also published as KAFKA_PORT and cleared in finally, so it does not reach
        // other tests.
        System.setProperty("KAFKA_PORT", port.toString())
        val running = AtomicBoolean(true)
        var responder: Thread? = null
        try {
            val executor = RequestReplyAsyncTestExecutor.fromAsyncAPIFiles(listOf(spec), 3000)
            executor.start()
            responder = respondOn(port, running)

            // substringBefore(":") turns a name such as "placed: SEND | orders.request, ..." into
            // "placed". Each test runs against the same started executor.
            val results = executor.generateContractTests().associate { it.testName.substringBefore(":") to it.execute(executor) }
            val verification = executor.stop()

            assertThat(results.mapValues { it.value.isSuccess })
                .containsExactlyInAnyOrderEntriesOf(mapOf("placed" to true, "wrong-status" to false, "wrong-header" to false, "unknown-ve" to true))
            assertThat(results.getValue("wrong-status").consolidatedResultError()).contains("Did not receive expected message on topic: orders.reply.")
            assertThat(verification.success).withFailMessage(verification.errors.toString()).isTrue()
        } finally {
            // Clearing the flag ends the responder's loop within about one 100 ms poll. The join
            // waits up to 5 s so its consumer and producer close before the broker stops.
            running.set(false)
            responder?.join(5000)
            System.clearProperty("KAFKA_PORT")
            broker.stop()
        }
    }

    // Answers each request on orders.request with {"id": <id>, "status": "done"} on orders.reply, echoing the
    // headers; a request with id 99 gets no answer.
    private fun respondOn(port: Int, running: AtomicBoolean): Thread {
        val servers = mapOf("bootstrap.servers" to "localhost:$port")
        val consumer = KafkaConsumer(servers + mapOf("auto.offset.reset" to "earliest"), StringDeserializer(), StringDeserializer())
        val producer = KafkaProducer(servers, StringSerializer(), StringSerializer())
        // The partition is assigned directly rather than through a group. With earliest reset and
        // no committed offset, requests sent before the first poll are still read.
        consumer.assign(listOf(TopicPartition("orders.request", 0)))
        return thread {
            consumer.use {
                producer.use {
                    while (running.get()) {
                        consumer.poll(Duration.ofMillis(100)).forEach { record ->
                            val id = Regex("\"id\"\\s*:\\s*(\\d+)").find(record.value())!!.groupValues[1]
                            if (id != "99")
                                // The reply goes to partition 0 with an empty key and the
                                // request's headers. get() blocks until the broker acknowledges,
                                // so replies are written in request order.
                                producer.send(ProducerRecord("orders.reply", 0, "", """{"id": $id, "status": "done"}""", record.headers())).get()
                        }
                    }
                }
            }
        }
    }
}
