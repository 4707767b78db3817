package io.ralraro.async.amqp

import application.findRandomFreePort
import com.rabbitmq.client.CancelCallback
import com.rabbitmq.client.DeliverCallback
import io.ralraro.async.ExecutionMode
import io.ralraro.async.admin.AmqpAdminClient
import io.ralraro.async.cli.AsyncCommandRunner
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.stubSpecExecutionInfos
import io.ralraro.async.config2.AsyncClientProps
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.inmemory.ActiveMqBroker
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.Resolver
import jakarta.jms.BytesMessage
import jakarta.jms.Message
import jakarta.jms.Session
import jakarta.jms.TextMessage
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.broker.BrokerService
import org.apache.qpid.server.SystemLauncher
import org.assertj.core.api.Assertions.assertThat
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.elasticmq.rest.sqs.SQSRestServerBuilder
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.io.TempDir
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.Serializable
import java.net.Socket
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import com.rabbitmq.client.ConnectionFactory as AmqpConnectionFactory

/**
 * `test` and `mock` on JMS, MQTT, AMQP 0-9-1 and SQS, each against a real broker started here: `test` sends the spec's
 * one-way message and its request to a service on the broker and validates the reply; the mock takes a request off
 * the broker and reaches its licence check. The protocol clients' own cases run against the same brokers.
 */
class ServedBrokersTest {
    @TempDir
    lateinit var tmp: File

    /** A broker on a free loopback port, with the service under test (a responder) written with the broker's own client. */
    private abstract class Served(val port: Int = findRandomFreePort()) {
        val events = CopyOnWriteArrayList<String>()
        val requests = CopyOnWriteArrayList<String>()
        abstract val host: String
        open val adminCredentials = "{}"
        abstract fun startResponder()
        abstract fun stopResponder()
        abstract fun send(address: String, text: String)
        abstract fun stop()
        fun reply(request: String): String {
            requests += request
            return """{"orderId": ${Regex("\"orderId\"\\s*:\\s*(-?\\d+)").find(request)!!.groupValues[1]}, "status": "ACCEPTED"}"""
        }
    }

    private class Jms(tmp: File) : Served() {
        val amqpPort = findRandomFreePort()
        private val broker = ActiveMqBroker("localhost", port, amqpPort, File(tmp, "activemq").path).also { it.start() }
        override val host = "tcp://localhost:$port"
        private val connection = ActiveMQConnectionFactory(host).createConnection().apply { start() }
        private var session: Session? = null
        private fun text(m: Message) = when (m) {
            is TextMessage -> m.text
            is BytesMessage -> ByteArray(m.bodyLength.toInt()).also { m.readBytes(it) }.decodeToString()
            else -> ""
        }
        override fun startResponder() {
            val s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).also { session = it }
            val replies = s.createProducer(s.createQueue("order-replies"))
            s.createConsumer(s.createQueue("order-events")).setMessageListener { events += text(it) }
            s.createConsumer(s.createQueue("order-requests")).setMessageListener { replies.send(s.createTextMessage(reply(text(it)))) }
        }
        override fun stopResponder() { session?.close() }
        override fun send(address: String, text: String) = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).use { s ->
            s.createProducer(s.createQueue(address)).send(s.createTextMessage(text))
        }
        fun sendObject(address: String, value: Serializable) = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).use { s ->
            s.createProducer(s.createQueue(address)).send(s.createObjectMessage(value))
        }
        override fun stop() { connection.close(); broker.stop() }
    }

    private class Mqtt : Served() {
        private val broker = BrokerService().apply {
            isPersistent = false; isUseJmx = false; brokerName = "mqtt-$port"
            addConnector("mqtt://localhost:$port")
            start(); waitUntilStarted()
        }
        override val host = "tcp://localhost:$port"
        private val client = MqttClient(host, "responder-$port", MemoryPersistence()).apply { connect() }
        // Replies go out through a client of their own: a blocking publish from a client's own callback never completes.
        private val replier = MqttClient(host, "replier-$port", MemoryPersistence()).apply { connect() }
        override fun startResponder() {
            client.subscribe("order-events", 1) { _, m -> events += String(m.payload) }
            client.subscribe("order-requests", 1) { _, m -> replier.publish("order-replies", MqttMessage(reply(String(m.payload)).toByteArray())) }
        }
        override fun stopResponder() = client.unsubscribe(arrayOf("order-events", "order-requests"))
        override fun send(address: String, text: String) = client.publish(address, MqttMessage(text.toByteArray()))
        override fun stop() { listOf(client, replier).forEach { it.disconnect(); it.close() }; broker.stop(); broker.waitUntilStopped() }
    }

    private class Amqp(tmp: File) : Served() {
        private val broker = SystemLauncher().apply {
            val config = File(tmp, "qpid.json").apply {
                writeText("""{"name": "broker", "modelVersion": "9.1",
                    "authenticationproviders": [{"name": "plain", "type": "Plain", "secureOnlyMechanisms": [], "users": [{"name": "guest", "type": "managed", "password": "guest"}]}],
                    "ports": [{"name": "AMQP", "port": $port, "bindingAddress": "localhost", "authenticationProvider": "plain",
                               "virtualhostaliases": [{"name": "defaultAlias", "type": "defaultAlias"}]}],
                    "virtualhostnodes": [{"name": "default", "type": "Memory", "defaultVirtualHostNode": "true",
                                          "virtualHostInitialConfiguration": "{\"type\": \"Memory\"}"}]}""")
            }
            startup(mapOf("type" to "Memory", "initialConfigurationLocation" to config.toURI().toString(), "startupLoggedToSystemOut" to false,
                "context" to mapOf("qpid.work_dir" to File(tmp, "qpid").path)))
        }
        // Scheme-less, as the mock's localhost config writes it; the user comes from adminCredentials.
        override val host = "localhost:$port"
        override val adminCredentials = "{username: guest, password: guest}"
        private val connection = AmqpConnectionFactory().also { it.setUri("amqp://guest:guest@localhost:$port") }.newConnection()
        private val channel = connection.createChannel().apply {
            // The service's topology, as the program itself declares it: an exchange and a queue per address.
            listOf("order-events", "order-requests", "order-replies").forEach {
                exchangeDeclare(it, "topic", true); queueDeclare(it, true, false, false, null); queueBind(it, it, it)
            }
        }
        private val tags = mutableListOf<String>()
        override fun startResponder() {
            tags += channel.basicConsume("order-events", true, DeliverCallback { _, d -> events += String(d.body) }, CancelCallback { })
            tags += channel.basicConsume("order-requests", true, DeliverCallback { _, d -> send("order-replies", reply(String(d.body))) }, CancelCallback { })
        }
        override fun stopResponder() = tags.forEach(channel::basicCancel)
        override fun send(address: String, text: String) = channel.basicPublish(address, address, null, text.toByteArray())
        override fun stop() { connection.close(); broker.shutdown() }
    }

    private class Sqs : Served() {
        private val server = SQSRestServerBuilder.withInterface("localhost").withPort(port).start().also { it.waitUntilStarted() }
        override val host = "http://localhost:$port"
        override val adminCredentials = "{aws.access.key.id: test, aws.secret.access.key: test}"
        private val client = SqsClient.builder().region(Region.US_EAST_1).endpointOverride(URI(host))
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test"))).build()
        private val urls = listOf("order-events", "order-requests", "order-replies").associateWith { name -> client.createQueue { it.queueName(name) }.queueUrl() }
        @Volatile private var running = false
        private var poller: Thread? = null
        override fun startResponder() {
            running = true
            poller = thread {
                while (running) listOf("order-events", "order-requests").forEach { name ->
                    client.receiveMessage { it.queueUrl(urls[name]).waitTimeSeconds(1) }.messages().forEach { m ->
                        if (name == "order-events") events += m.body() else send("order-replies", reply(m.body()))
                        client.deleteMessage { it.queueUrl(urls[name]).receiptHandle(m.receiptHandle()) }
                    }
                }
            }
        }
        override fun stopResponder() { running = false; poller?.join(5000) }
        override fun send(address: String, text: String) { client.sendMessage { it.queueUrl(urls[address]).messageBody(text) } }
        override fun stop() { client.close(); server.stopAndWait() }
    }

    @TestFactory
    fun `test validates the service's reply and the mock takes a request up to its licence check`() =
        listOf("amqp", "jms", "mqtt", "sqs").map { protocol -> dynamicTest(protocol) { run(protocol, File(tmp, protocol).apply { mkdirs() }) } }

    private fun run(protocol: String, tmp: File) {
        val served = when (protocol) { "jms" -> Jms(tmp); "mqtt" -> Mqtt(); "amqp" -> Amqp(tmp); else -> Sqs() }
        File(tmp, "orders.yaml").writeText(javaClass.getResource("/servedbrokers/orders.yaml")!!.readText().replace("PROTOCOL", protocol))
        val server = "{servers: [{host: '${served.host}', protocol: $protocol, adminCredentials: ${served.adminCredentials}}]}"
        val config = File(tmp, "ralraro.yaml").apply {
            writeText("sources: [{provider: filesystem, test: [orders.yaml], stub: [orders.yaml]}]\nreportDir: reports\ntest: $server\nmock: $server\n")
        }
        val out = System.out
        val captured = ByteArrayOutputStream()
        try {
            System.setProperty("RALRARO_CONFIG", config.path)
            System.setProperty("API_SERVER_PORT", findRandomFreePort().toString())
            served.startResponder()

            val exitCode = AsyncCommandRunner().commandLine().execute("--reply-timeout", "8000")

            assertThat(exitCode).isEqualTo(0)
            assertThat(waitFor { served.events.size == 1 }).isTrue()
            assertThat(served.requests).hasSize(1)

            served.stopResponder()
            System.setOut(PrintStream(captured, true))
            val mock = AsyncMock.asyncMockFrom(protocol, stubSpecExecutionInfos(), ralraroConfig = ralraroConfig()).also { it.start() }
            try {
                served.send("order-requests", """{"orderId": 7}""")
                assertThat(waitFor { "needs a licence" in captured.toString() }).isTrue()
            } finally {
                mock.stop(dumpReportsOnShutdown = false)
            }
        } finally {
            System.setOut(out)
            print(captured.toString())
            listOf("RALRARO_CONFIG", "API_SERVER_PORT", "RALRARO_KAFKA_EXAMPLES_DIR", "RALRARO_ASYNC_REPLY_TIMEOUT",
                "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").forEach(System::clearProperty)
            served.stop()
        }
    }

    @Test
    fun `an MQTT client listening on several topics hands each topic's messages to that topic's listener`() {
        val served = Mqtt()
        val client = MqttProtocolHandler(served.host, ExecutionMode.MOCK, Resolver(), true, TimeoutConfig(), AsyncExternalConfig(),
            AsyncClientServerConfig(served.host, "mqtt"))
        try {
            val received = CopyOnWriteArrayList<String>()
            listOf("order-events", "order-requests").forEach { topic ->
                client.startListening(served.host, ExecutionMode.MOCK, topic) { received += "$topic <- ${it.topic}" }
            }
            served.send("order-events", "{}")
            served.send("order-requests", "{}")
            assertThat(waitFor { received.size == 2 }).isTrue()
            assertThat(received).containsExactlyInAnyOrder("order-events <- order-events", "order-requests <- order-requests")
        } finally {
            client.stop()
            served.stop()
        }
    }

    @Test
    fun `an AMQP subscriber whose exchange binding fails still consumes its queue`() {
        val served = Amqp(tmp)
        val client = AmqpClient(served.host, ExecutionMode.TEST, Resolver(), true, TimeoutConfig(), AsyncExternalConfig(),
            AsyncClientServerConfig(served.host, "amqp", mapOf("username" to "guest", "password" to "guest"),
                AsyncClientProps(consumerProps = mapOf("exchange" to "no-such-exchange"))))
        try {
            val received = CopyOnWriteArrayList<String>()
            client.startListening("", ExecutionMode.TEST, "order-events") { received += it.topic }
            served.send("order-events", "{}")
            assertThat(waitFor { received.size == 1 }).isTrue()
        } finally {
            client.stop()
            served.stop()
        }
    }

    @Test
    fun `AMQP and JMS clients that only publish close their broker connection on stop`() {
        for (protocol in listOf("amqp", "jms")) {
            val served = if (protocol == "amqp") Amqp(tmp) else Jms(tmp)
            // The client library's connection threads, named after the broker's address
            val prefix = if (protocol == "amqp") "AMQP Connection" else "ActiveMQ Transport"
            fun connections() = Thread.getAllStackTraces().keys.count { it.name.startsWith(prefix) && ":${served.port}" in it.name }
            try {
                val before = connections()
                val settings = AsyncClientServerConfig(served.host, protocol, mapOf("username" to "guest", "password" to "guest"))
                val client = if (protocol == "amqp") AmqpClient(served.host, ExecutionMode.TEST, Resolver(), true, TimeoutConfig(), AsyncExternalConfig(), settings)
                else JmsClient(served.host, ExecutionMode.TEST, Resolver(), true, TimeoutConfig(), AsyncExternalConfig(), settings)
                assertThat(connections()).isGreaterThan(before)
                client.stop()
                assertThat(waitFor { connections() == before }).isTrue()
            } finally {
                served.stop()
            }
        }
    }

    @Test
    fun `a JMS subscriber reads object messages of trusted classes only`() {
        val served = Jms(tmp)
        val client = JmsClient(served.host, ExecutionMode.TEST, Resolver(), true, TimeoutConfig(), AsyncExternalConfig(), AsyncClientServerConfig(served.host, "jms"))
        try {
            val received = CopyOnWriteArrayList<String>()
            client.startListening("", ExecutionMode.TEST, "order-events") { received += it.payloadAsBytes().decodeToString() }
            served.sendObject("order-events", hashMapOf("orderId" to 7))
            served.sendObject("order-events", Note("handle with care"))
            assertThat(waitFor { received.size == 2 }).isTrue()
            assertThat(received).containsExactly("""{"orderId":7}""", "")
        } finally {
            client.stop()
            served.stop()
        }
    }

    @Test
    fun `the in-memory ActiveMQ broker also serves AMQP on its AMQP port`() {
        val served = Jms(tmp)
        try {
            Socket("localhost", served.amqpPort).use { socket ->
                // An AMQP 1.0 client opens with the protocol header; the broker answers with its own
                socket.getOutputStream().write("AMQP".toByteArray() + byteArrayOf(0, 1, 0, 0))
                assertThat(socket.getInputStream().readNBytes(4).decodeToString()).isEqualTo("AMQP")
            }
        } finally {
            served.stop()
        }
    }

    @Test
    fun `an AMQP admin client goes on past a queue the broker refuses, creating and counting`() {
        val served = Amqp(tmp)
        // Another client declared order-audit as an auto-delete queue, so declaring it again without that is refused
        val holder = AmqpConnectionFactory().also { it.setUri("amqp://guest:guest@localhost:${served.port}") }.newConnection()
        holder.createChannel().queueDeclare("order-audit", true, false, true, null)
        val admin = AmqpAdminClient(served.host, ExecutionMode.TEST, AsyncClientServerConfig(served.host, "amqp",
            mapOf("username" to "guest", "password" to "guest", "queues" to listOf("no-such-queue", "order-archive"))))
        try {
            admin.createTopicsIfNotExist(listOf("order-audit", "order-archive"))
            assertThat(admin.getQueueMessageCounts()).isEqualTo(mapOf("order-archive" to 0))
        } finally {
            admin.close()
            holder.close()
            served.stop()
        }
    }

    @Test
    fun `an SQS subscriber interrupted by stop in its message handler ends`() {
        val served = Sqs()
        val client = SqsBroker(served.host, ExecutionMode.TEST, Resolver(), true, TimeoutConfig(), AsyncExternalConfig(),
            AsyncClientServerConfig(served.host, "sqs", mapOf("aws.access.key.id" to "test", "aws.secret.access.key" to "test")))
        try {
            val handling = CountDownLatch(1)
            val thread = client.startListening("", ExecutionMode.TEST, "order-events") { handling.countDown(); Thread.sleep(60_000) }
            served.send("order-events", "{}")
            assertThat(handling.await(20, TimeUnit.SECONDS)).isTrue()
            client.stop()
            thread.join(5_000)
            assertThat(thread.isAlive).isFalse()
        } finally {
            served.stop()
        }
    }

    private data class Note(val text: String) : Serializable

    private companion object {
        fun waitFor(check: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) { if (check()) return true; Thread.sleep(200) }
            return false
        }
    }
}
