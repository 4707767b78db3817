/*
 * Sends and receives contract messages over WebSocket connections. Each send opens a new
 * connection to a channel URL built from the normalised endpoint, writes one frame and closes.
 * Each subscription runs on its own thread, which holds a connection open, turns incoming frames
 * into MessageValue objects for a handler and records its session in a shared map. startListening
 * waits until that subscriber has connected or failed, up to a bounded time, and then for a
 * configured delay. stop closes the sessions, interrupts and joins the threads, then closes the
 * HTTP client and cancels the scope.
 */
package io.ralraro.async.amqp

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageValue
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.joda.time.Instant

/**
 * A blank endpointUrl falls back to a local default. logMessages only controls whether
 * createClient prints the outgoing payload. The ping, frame size and request timeout settings come
 * from properties.adminProps.
 */
class WebSocketClient(
    endpointUrl: String,
    private val mode: ExecutionMode,
    private val resolver: Resolver,
    private val logMessages: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val properties: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.WS_PROTOCOL
) : AsyncClient {
    override val clientSettings: AsyncClientServerConfig get() = properties

    /**
     * Every read and write of this list happens inside synchronized(subscriberThreads), in
     * startListening and stop.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Sessions are keyed by channel address, so only one session per address is tracked at a time.
     * A later subscriber to the same address replaces the earlier entry, and stop closes whatever
     * entries are present.
     */
    private val sessions = ConcurrentHashMap<String, DefaultClientWebSocketSession>()
    /**
     * stop cancels this scope when the client shuts down.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val endpoint: String = when {
        endpointUrl.isNotBlank() -> toWebSocketUrl(endpointUrl)
        else -> "ws://localhost:8080"
    }

    private val client = HttpClient(CIO) {
        install(WebSockets) {
            // A setting is used only when it is a String that parses as a Long. Missing,
            // non-String or non-numeric values fall back to a 20000 ms ping interval and an
            // unlimited frame size.
            pingIntervalMillis = (properties.adminProps["ping.interval"] as? String)?.toLongOrNull() ?: 20000L
            maxFrameSize = (properties.adminProps["max.frame.size"] as? String)?.toLongOrNull() ?: Long.MAX_VALUE
        }
        engine {
            // The request timeout uses the same parsing rule and defaults to 60000 ms.
            requestTimeout = (properties.adminProps["request.timeout"] as? String)?.toLongOrNull() ?: 60000L
        }
    }

    init {
        debugLogWithTag("WebSocket Client initialized with endpoint: $endpoint", mode)
    }

    private fun toWebSocketUrl(url: String): String {
        return when {
            url.startsWith("ws://") || url.startsWith("wss://") -> url
            url.startsWith("http://") -> url.replace("http://", "ws://")
            url.startsWith("https://") -> url.replace("https://", "wss://")
            else -> "ws://$url"
        }
    }

    private fun logEndpoint() {
        consoleLogWithTag("Using WebSocket server at: $endpoint", mode)
    }

    /**
     * The payload is the given messageValue, or it is resolved from the operation when
     * messageValue is null. Duration is wall-clock milliseconds from entry to result, in both the
     * success and the failure branch.
     */
    override fun createClient(operation: Operation, operationExchange: OperationExchange, messageValue: MessageValue?): AsyncResult {
        val startTime = Instant.now()
        val payload = messageValue ?: operation.resolveMessageValue(resolver)

        if (logMessages) {
            consoleLogWithTag("Sending a message to WebSocket channel '${operation.channelAddress}':\n${payload.toReport()}", mode)
        }

        // sendToChannel reports every send failure as a ContractException. Any Exception is caught
        // here and turned into a failure result, so callers get an AsyncResult instead of an
        // exception.
        return try {
            logEndpoint()
            sendToChannel(operation.channelAddress, payload)
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = payload,
                    result = Result.Success(),
                    protocol = AsyncProtocol.WS_PROTOCOL,
                    pattern = operation.messagePattern
                ),
                operationExchange = operationExchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // This fixed text is used when the exception has no message. The failure result
            // carries no message pattern, unlike the success result.
            val errorMsg = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = payload,
                    result = Result.Failure(errorMsg),
                    protocol = AsyncProtocol.WS_PROTOCOL
                ),
                operationExchange = operationExchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * Waits on the latch for at most 10 seconds and ignores whether it timed out. It then sleeps
     * for timeToWaitForSubscriberToBeReady, so each call takes at least that long. The thread is
     * added to subscriberThreads only after both waits.
     */
    override fun startListening(subscriberThreadName: String, mode: ExecutionMode, channelAddress: String, handler: (MessageValue) -> Unit): Thread {
        consoleLogWithTag("Subscribing to the WebSocket channel: '$channelAddress'...", mode)
        val latch = CountDownLatch(1)
        val subscriberThread = Thread { runSubscriber(channelAddress, handler, latch, mode) }
        // runSubscriber catches Throwable, so this handler only logs anything that escapes that
        // catch.
        subscriberThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, exception -> logUncaughtException(mode, thread, exception) }
        subscriberThread.start()
        latch.await(10, TimeUnit.SECONDS)
        Thread.sleep(timeoutConfig.timeToWaitForSubscriberToBeReady)
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }
        return subscriberThread
    }

    /**
     * The whole shutdown runs under the subscriberThreads lock, so it cannot interleave with
     * startListening registering a thread.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            // When nothing is running, only the HTTP client and scope are closed.
            if(subscriberThreads.isEmpty() && sessions.isEmpty()) {
                // Each close is wrapped in runCatching, so a failure here is swallowed and stop
                // still returns normally.
                runCatching { client.close(); scope.cancel() }
                return
            }

            debugLogWithTag("Shutting down ${subscriberThreads.size} WebSocket subscriber thread(s)...", mode)

            // Close all WebSocket sessions first
            runBlocking {
                // Sessions are closed with the NORMAL code. A failure on one session is ignored so
                // the others still get closed.
                sessions.values.forEach { session ->
                    runCatching {
                        session.close(CloseReason(CloseReason.Codes.NORMAL, "Client shutdown"))
                    }
                }
                sessions.clear()
            }

            // Interrupt all subscriber threads
            subscriberThreads.forEach { thread ->
                runCatching { thread.interrupt() }
            }

            // Wait for threads to terminate gracefully
            subscriberThreads.forEach { thread ->
                runCatching {
                    // Each join waits up to 2000 ms. With three stuck threads, stop can block for
                    // about 6 seconds.
                    thread.join(2000)
                    if (thread.isAlive) {
                        debugLogWithTag("Warning: WebSocket subscriber thread ${thread.name} did not terminate gracefully", mode)
                    }
                }
            }

            // Threads still alive after their join are dropped from the list but keep running.
            subscriberThreads.clear()
            debugLogWithTag("WebSocket subscriber threads shutdown complete", mode)

            // The HTTP client is closed last, after its sessions and subscriber threads have been
            // handled.
            runCatching {
                client.close()
                scope.cancel()
                debugLogWithTag("WebSocket client closed", mode)
            }
        }
    }

    /**
     * Blocks the caller until the connection is opened, the frame is sent and the close is issued.
     */
    private fun sendToChannel(channelAddress: String, messageValue: MessageValue) {
        runBlocking {
            try {
                val url = buildChannelUrl(channelAddress)
                // A StringValue is sent as a text frame, and a BinaryValue as one final binary
                // frame. Any other payload is sent as text using its toStringLiteral form.
                client.webSocket(urlString = url) {
                    // Send the message payload
                    when (val payload = messageValue.payload) {
                        is StringValue -> send(Frame.Text(payload.string))
                        is BinaryValue -> send(Frame.Binary(true,payload.byteArray))
                        else -> send(Frame.Text(payload.toStringLiteral()))
                    }

                    consoleLogWithTag("Message sent successfully to WebSocket channel '$channelAddress'", mode)
                    close(CloseReason(CloseReason.Codes.NORMAL, "Message sent"))
                }
            } catch (e: Exception) {
                // Both connection failures and send failures end up here and are rethrown as a
                // ContractException.
                val errorMsg = "Failed to send message to WebSocket channel '$channelAddress': ${e.message}"
                consoleLogWithTag(errorMsg, mode)
                throw ContractException(errorMsg.withTag(mode))
            }
        }
    }

    /**
     * runBlocking keeps the subscriber thread busy for the whole life of the connection. The
     * method returns only once the frame loop ends or the connection fails.
     */
    private fun connectSubscriber(channelAddress: String, handler: (MessageValue) -> Unit, latch: CountDownLatch) {
        runBlocking {
            try {
                val url = buildChannelUrl(channelAddress)
                client.webSocket(urlString = url) {
                    // The session is registered before the latch is released. That way, stop can
                    // find and close it once startListening has moved on.
                    sessions[channelAddress] = this
                    // Releasing the latch signals startListening that the connection is open.
                    latch.countDown()
                    consoleLogWithTag("Subscriber started listening to '$channelAddress'", mode)

                    try {
                        // The loop ends when a Close frame arrives, when the incoming channel
                        // closes or when an exception is thrown.
                        for (frame in incoming) {
                            when (frame) {
                                is Frame.Text -> {
                                    val text = frame.readText()
                                    val payloadValue = StringValue(text)
                                    // Text frames become a StringValue with the channel address as
                                    // topic and no headers.
                                    val messageValue = MessageValue.create(
                                        topic = channelAddress,
                                        headers = emptyMap(),
                                        payload = payloadValue
                                    )
                                    // The handler runs on the subscriber thread before the next
                                    // frame is read. If it throws, the inner catch logs the error
                                    // and the subscription ends.
                                    handler(messageValue)
                                }
                                is Frame.Binary -> {
                                    val bytes = frame.readBytes()
                                    val payloadValue = BinaryValue(bytes)
                                    // Binary frames are wrapped the same way, with a BinaryValue
                                    // payload.
                                    val messageValue = MessageValue.create(
                                        topic = channelAddress,
                                        headers = emptyMap(),
                                        payload = payloadValue
                                    )
                                    handler(messageValue)
                                }
                                is Frame.Close -> {
                                    debugLogWithTag("WebSocket connection closed for '$channelAddress'", mode)
                                    break
                                }
                                else -> {
                                    // Frames other than text, binary or close are only logged.
                                    debugLogWithTag("Received frame type: ${frame.frameType}", mode)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Shutdown through interruption or cancellation ends the loop quietly.
                        // Other errors are logged but not rethrown.
                        if (e is InterruptedException || e is CancellationException) {
                            // Interruption and cancellation are not reported
                        } else {
                            consoleLogWithTag("Error in WebSocket subscription for '$channelAddress': ${e.message}", mode)
                        }
                    } finally {
                        // The entry is removed by channel address, whatever session currently
                        // holds that key.
                        sessions.remove(channelAddress)
                    }
                }
            } catch (e: Exception) {
                // Releasing the latch here stops startListening from waiting the full 10 seconds
                // after a failed connect. If it was already counted down, this has no effect.
                latch.countDown()
                val errorMsg = "Error subscribing to WebSocket channel '$channelAddress': ${e.message}"
                consoleLogWithTag(errorMsg, mode)
                throw ContractException(errorMsg.withTag(mode))
            }
        }
    }

    /**
     * This is the body of each subscriber thread. Every catch branch counts the latch down and
     * nothing is rethrown, so the thread always ends normally.
     */
    private fun runSubscriber(channelAddress: String, handler: (MessageValue) -> Unit, latch: CountDownLatch, mode: ExecutionMode) {
        try {
            connectSubscriber(channelAddress, handler, latch)
        } catch (e: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            latch.countDown()
        } catch (e: Throwable) {
            // An error whose cause is an InterruptedException is treated as a shutdown. Any other
            // error is reported as a subscription failure, with a hint about the server.
            when (e.cause) {
                is InterruptedException -> {
                    debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                    latch.countDown()
                }
                else -> {
                    consoleLogWithTag("Failed to subscribe to the channel '$channelAddress':${newLine}${e.message}", mode)
                    consoleLogWithTag("Ensure that WebSocket server is running and accessible.", mode)
                    latch.countDown()
                    debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
                }
            }
        }
    }

    private fun logUncaughtException(mode: ExecutionMode, thread: Thread, e: Throwable) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
    }

    private fun buildChannelUrl(channelAddress: String): String {
        val uri = URI(endpoint)
        // Trailing slashes are trimmed from the base path so that joining it with the channel path
        // never produces "//".
        val basePath = uri.path?.trimEnd('/') ?: ""
        val channelPath = if (channelAddress.startsWith("/")) channelAddress else "/$channelAddress"

        return buildString {
            // Falls back to "ws" when the endpoint URI has no scheme.
            append(uri.scheme ?: "ws")
            append("://")
            append(uri.host)
            // URI reports -1 when no port is given, so the port is written only when one is
            // present.
            if (uri.port > 0) {
                append(":")
                append(uri.port)
            }
            append(basePath)
            append(channelPath)
            // The endpoint's query string goes after the channel path. User info and any fragment
            // are not carried over.
            if (uri.query != null && uri.query.isNotBlank()) append("?").append(uri.query)
        }
    }
}
