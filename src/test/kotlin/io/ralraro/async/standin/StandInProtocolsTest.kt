package io.ralraro.async.standin

import application.findRandomFreePort
import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.MessageReceiver
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.PushConfig
import com.google.pubsub.v1.Topic
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.cli.AsyncCommandRunner
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.stubSpecExecutionInfos
import io.ralraro.async.mock.AsyncMock
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.DynamicTest.dynamicTest
import org.junit.jupiter.api.TestFactory
import org.junit.jupiter.api.io.TempDir
import standin.EventBridgeServer
import standin.PubSubServer
import standin.SnsServer
import standin.WebSocketRelay
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * `test` on SNS, EventBridge, Google Pub/Sub and WebSocket against the stand-in servers in stubs/: the one-way message
 * reaches the stand-in; on Pub/Sub and WebSocket the request reaches a responder and its reply is validated, and the
 * mock takes a request off the stand-in up to its licence check.
 */
class StandInProtocolsTest {
    @TempDir
    lateinit var tmp: File

    private interface StandIn {
        val host: String
        val adminCredentials: String get() = "{}"
        val events: List<String>
        fun startResponder() {}
        fun stopResponder() {}
        fun send(address: String, text: String) {}
        fun stop()
    }

    private class Sns : StandIn {
        /**
         * The order-events topic is registered before the command runs, and events reads the
         * message text of each publish the server recorded.
         */
        val server = SnsServer().apply { createTopic("order-events") }
        override val host = server.url
        override val adminCredentials = "{aws.access.key.id: test, aws.secret.access.key: test}"
        override val events get() = server.published.map { it.message }
        override fun stop() = server.close()
    }

    private class EventBridge : StandIn {
        /**
         * The order-events bus is registered up front, and events reads the detail of each event
         * the server received.
         */
        val server = EventBridgeServer().apply { buses += "order-events" }
        override val host = server.url
        override val adminCredentials = "{aws.access.key.id: test, aws.secret.access.key: test}"
        override val events get() = server.events.map { it.detail }
        override fun stop() = server.close()
    }

    private class PubSub : StandIn {
        /**
         * The three topics go straight into the server's map under their full resource names:
         * order-events for the one-way message, and order-requests and order-replies for the
         * request/reply pair.
         */
        val server = PubSubServer().apply {
            listOf("order-events", "order-requests", "order-replies").forEach { topics["projects/test-project/topics/$it"] = Topic.newBuilder().setName("projects/test-project/topics/$it").build() }
        }
        override val host = server.host
        override val events get() = server.published.filter { it.first.endsWith("/order-events") }.map { it.second.data.toStringUtf8() }
        /**
         * A plaintext gRPC channel that the publishers, the admin client and the subscriber all
         * share through transport. stop shuts it down only after the publishers.
         */
        private val channel = ManagedChannelBuilder.forTarget(host).usePlaintext().build()
        private val transport = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
        private val publishers = mutableMapOf<String, Publisher>()
        private var responder: Subscriber? = null
        /**
         * Publishers are cached per topic name, so the repeated sends inside waitFor reuse one
         * Publisher, and stop shuts each one down.
         */
        private fun publisher(topic: String) = publishers.getOrPut(topic) {
            Publisher.newBuilder("projects/test-project/topics/$topic").setChannelProvider(transport).setCredentialsProvider(NoCredentialsProvider.create()).build()
        }
        /**
         * The pull subscription (default PushConfig, 10 s ack deadline) is created before the
         * subscriber starts, and the admin client is closed right away by use.
         */
        override fun startResponder() {
            SubscriptionAdminClient.create(SubscriptionAdminSettings.newBuilder().setTransportChannelProvider(transport)
                .setCredentialsProvider(NoCredentialsProvider.create()).build()).use {
                it.createSubscription("projects/test-project/subscriptions/responder", "projects/test-project/topics/order-requests", PushConfig.getDefaultInstance(), 10)
            }
            // For each request the reply goes to order-replies before the ack. awaitRunning makes
            // startResponder return only once the subscriber is running.
            responder = Subscriber.newBuilder("projects/test-project/subscriptions/responder", MessageReceiver { message, ack ->
                send("order-replies", reply(message.data.toStringUtf8())); ack.ack()
            }).setChannelProvider(transport).setCredentialsProvider(NoCredentialsProvider.create()).build().apply { startAsync().awaitRunning() }
        }
        /**
         * Waits up to 5 s for shutdown, and does nothing when no responder was started.
         */
        override fun stopResponder() { responder?.stopAsync()?.awaitTerminated(5, TimeUnit.SECONDS) }
        override fun send(address: String, text: String) {
            // Blocks until the server accepts the message, and throws if 5 s pass first.
            publisher(address).publish(PubsubMessage.newBuilder().setData(ByteString.copyFromUtf8(text)).build()).get(5, TimeUnit.SECONDS)
        }
        override fun stop() { publishers.values.forEach { it.shutdown() }; channel.shutdownNow(); server.close() }
    }

    /**
     * The relay keeps each text it receives with its path, and events keeps only those sent on
     * /order-events.
     */
    private class Ws : StandIn {
        val relay = WebSocketRelay()
        override val host = "localhost:${relay.port}"
        override val events get() = relay.received.filter { it.first == "/order-events" }.map { it.second }
        private val http = HttpClient.newHttpClient()
        private val sockets = mutableListOf<WebSocket>()
        /**
         * Opens a socket on relay.url/path and keeps it in sockets. The listener passes each text
         * frame to onText, then calls request(1), because the client delivers no further frame
         * without it.
         */
        private fun connect(path: String, onText: (String) -> Unit = {}) = http.newWebSocketBuilder().buildAsync(URI("${relay.url}/$path"), object : WebSocket.Listener {
            override fun onText(socket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                onText(data.toString()); socket.request(1); return null
            }
        }).get(5, TimeUnit.SECONDS).also { sockets += it }
        override fun startResponder() {
            // The replies socket is opened before the requests socket, so it exists by the time
            // the first request arrives.
            val replies = connect("order-replies")
            connect("order-requests") { replies.sendText(reply(it), true).get(5, TimeUnit.SECONDS) }
        }
        /**
         * abort drops the sockets without a close handshake. Clearing the list lets stop call this
         * again after stopResponder has already run.
         */
        override fun stopResponder() { sockets.forEach { it.abort() }; sockets.clear() }
        /**
         * Every send opens a fresh socket, and that socket stays open in sockets until
         * stopResponder.
         */
        override fun send(address: String, text: String) { connect(address).sendText(text, true).get(5, TimeUnit.SECONDS) }
        override fun stop() { stopResponder(); relay.close() }
    }

    @TestFactory
    fun `test publishes to the stand-ins, validates replies where the protocol receives, and the mock reaches its licence check`() =
        listOf("sns", "eventbridge", "googlepubsub", "ws").map { protocol -> dynamicTest(protocol) { run(protocol, File(tmp, protocol).apply { mkdirs() }) } }

    private fun run(protocol: String, tmp: File) {
        // Any protocol other than the first three falls through to Ws.
        val standIn = when (protocol) { "sns" -> Sns(); "eventbridge" -> EventBridge(); "googlepubsub" -> PubSub(); else -> Ws() }
        val receives = protocol in setOf("googlepubsub", "ws")
        val spec = if (receives) "orders.yaml" else "events.yaml"
        // Either resource is written under the one name orders.yaml, with PROTOCOL replaced, so
        // the config never changes with the spec chosen.
        File(tmp, "orders.yaml").writeText(javaClass.getResource("/standin/$spec")!!.readText().replace("PROTOCOL", protocol))
        // One inline YAML server entry, used below for both test and mock.
        val server = "{servers: [{host: '${standIn.host}', protocol: $protocol, adminCredentials: ${standIn.adminCredentials}}]}"
        val config = File(tmp, "ralraro.yaml").apply {
            // The same file serves as the test source and the stub source, so the mock started
            // later reads the same spec.
            writeText("sources: [{provider: filesystem, test: [orders.yaml], stub: [orders.yaml]}]\nreportDir: reports\ntest: $server\nmock: $server\n")
        }
        val out = System.out
        val captured = ByteArrayOutputStream()
        try {
            // The command and the mock both read these properties, so they must be set before
            // either one starts.
            System.setProperty("RALRARO_CONFIG", config.path)
            System.setProperty("API_SERVER_PORT", findRandomFreePort().toString())
            // Started before the command, so the command's request has a consumer to answer it.
            standIn.startResponder()

            val exitCode = AsyncCommandRunner().commandLine().execute("--reply-timeout", "8000")

            assertThat(exitCode).isEqualTo(0)
            assertThat(waitFor { standIn.events.size == 1 }).isTrue()
            assertThat(standIn.events.single()).contains("orderId")
            // Exactly one request reached the responder, recorded by reply.
            if (receives) assertThat(requests).hasSize(1)
            if (!receives) return

            // With the test's responder gone, only the mock is left to take order-requests.
            standIn.stopResponder()
            // Autoflush is on, so the mock's output is searchable in captured as soon as it is
            // printed.
            System.setOut(PrintStream(captured, true))
            val mock = AsyncMock.asyncMockFrom(protocol, stubSpecExecutionInfos(), ralraroConfig = ralraroConfig()).also { it.start() }
            try {
                // A WebSocket relay forwards only to sessions already open: the request is sent until the mock has it.
                assertThat(waitFor { standIn.send("order-requests", """{"orderId": 7}"""); "needs a licence" in captured.toString() }).isTrue()
            } finally {
                // Stops the mock without writing reports, even when the wait fails.
                mock.stop(dumpReportsOnShutdown = false)
            }
        } finally {
            // Restores stdout first, then echoes what was captured so it shows in the test log.
            System.setOut(out)
            print(captured.toString())
            // Also clears three properties this test never sets itself, so none of them carries
            // into the next protocol's run.
            listOf("RALRARO_CONFIG", "API_SERVER_PORT", "RALRARO_KAFKA_EXAMPLES_DIR", "RALRARO_ASYNC_REPLY_TIMEOUT",
                "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").forEach(System::clearProperty)
            // requests is companion state shared by every protocol, so clearing it gives the next
            // run's hasSize(1) a fresh count.
            requests.clear()
            standIn.stop()
        }
    }

    private companion object {
        /**
         * A CopyOnWriteArrayList, because reply runs on subscriber and WebSocket listener threads
         * while the test thread reads the list.
         */
        val requests = CopyOnWriteArrayList<String>()

        // The service under test: answers an order request with its acceptance.
        fun reply(request: String): String {
            requests += request
            // Takes the first integer orderId, e.g. {"orderId": 7} gives {"orderId": 7, "status":
            // "ACCEPTED"}. The !! throws if the request has no integer orderId.
            return """{"orderId": ${Regex("\"orderId\"\\s*:\\s*(-?\\d+)").find(request)!!.groupValues[1]}, "status": "ACCEPTED"}"""
        }

        /**
         * Checks every 300 ms for up to 20 s, about 67 checks at most. It returns true at the
         * first passing check and false on timeout, and never throws on its own.
         */
        fun waitFor(check: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < end) { if (check()) return true; Thread.sleep(300) }
            return false
        }
    }
}
