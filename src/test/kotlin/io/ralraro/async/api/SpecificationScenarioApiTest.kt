/*
 * Runs one in-process Kafka broker on a free port and drives two views of the same orders spec
 * against it: one loaded in TEST mode as the sender and one in MOCK mode as the receiver. It
 * checks that the TEST view lists orders as SEND and confirmations as RECEIVE. It then sends a
 * JSON order through the placeOrder operation and expects the receiver, bound to the orders
 * channel, to get a payload containing "lamp". The broker starts before the try block and is
 * stopped in finally, along with clearing the JVM-wide connection property.
 */
package io.ralraro.async.api

import application.findRandomFreePort
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.inmemory.KafkaBroker
import io.ralraro.core.pattern.parsedJSONObject
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class SpecificationScenarioApiTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `a message sent through an operation is received through it on Kafka`() {
        val port = findRandomFreePort()
        val broker = KafkaBroker(host = "localhost", port = port, logDir = File(tmp, "kafka").path).also { it.start() }
        try {
            val spec = File(javaClass.getResource("/checks/orders.yaml")!!.toURI())
            val tester = AsyncSpecificationAPI.from(spec, ExecutionMode.TEST)
            val service = AsyncSpecificationAPI.from(spec, ExecutionMode.MOCK)
            // distinct() keeps one entry per channel and action pair, and containsExactly also
            // requires orders to come before confirmations.
            assertThat(tester.getChannels().map { it.channelAddress to it.action }.distinct())
                .containsExactly("orders" to AsyncActionType.SEND, "confirmations" to AsyncActionType.RECEIVE)

            // Both lookups end in !!, so a spec without this operation id or channel throws here
            // rather than failing an assertion.
            val send = tester.getMatchingByOperationId("placeOrder", AsyncActionType.SEND)!!
            val receive = service.getMatchingByChannelName("orders", AsyncActionType.RECEIVE)!!
            val sender = AsyncScenarioAPI(send, tester, "localhost:$port", AsyncExternalConfig())
            val receiver = AsyncScenarioAPI(receive, service, "localhost:$port", AsyncExternalConfig())

            // The first message creates the topic. The receiver then waits with its default timeout while messages
            // are sent until its subscription is up.
            val message = MessageValueDTO(emptyMap(), parsedJSONObject("""{"id": 7, "item": "lamp"}"""))
            assertThat(sender.sendMessage(message, eagerSubscription = false).isSuccess()).isTrue()
            // receiveMessage blocks, so it runs on the common pool while this thread keeps
            // sending.
            val received = CompletableFuture.supplyAsync { receiver.receiveMessage() }
            // return@repeat only skips the current iteration, so once the future is done the
            // remaining iterations do nothing. That gives at most 15 extra sends about one second
            // apart.
            repeat(15) {
                if (received.isDone) return@repeat
                assertThat(sender.sendMessage(message, eagerSubscription = false).isSuccess()).isTrue()
                Thread.sleep(1000)
            }
            // get throws TimeoutException after 5 more seconds if nothing arrived; only the item
            // name must appear in the payload.
            assertThat(received.get(5, TimeUnit.SECONDS).payload.toStringLiteral()).contains("lamp")
        } finally {
            System.clearProperty("HOST_CONNECTION_STRING") // set JVM-wide by AsyncScenarioAPI
            broker.stop()
        }
    }
}
