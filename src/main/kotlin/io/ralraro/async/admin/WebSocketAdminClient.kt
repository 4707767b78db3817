/*
 * Implements the broker admin contract over WebSocket using one Ktor CIO HttpClient whose ping
 * interval, frame size and request timeout come from the admin properties in settings. The
 * endpoint is normalized to a ws or wss URL once, at construction. Channel creation only opens and
 * immediately closes a socket per channel to check reachability, blocking the caller meanwhile.
 * Message counts are always empty and availability is always reported true. Shutdown runs on a
 * separate thread bounded to five seconds.
 */
package io.ralraro.async.admin

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import java.net.URI
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class WebSocketAdminClient(
    url: String,
    private val executionMode: ExecutionMode,
    private val adminContext: AsyncClientServerConfig
) : BrokerAdmin {

    private val endpoint: String = url.takeIf { it.isNotBlank() }?.normalizeUrl() ?: "ws://localhost:8080"

    /**
     * The client configuration reads settings, which depends only on the adminContext
     * constructor property, so it is already set here.
     */
    private val httpClient = HttpClient(CIO) { configureClient() }

    init {
        debugLogWithTag("WebSocket Admin Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun String.normalizeUrl(): String = when {
        startsWith("ws://") || startsWith("wss://") -> this
        startsWith("http://") -> replace("http://", "ws://")
        startsWith("https://") -> replace("https://", "wss://")
        else -> "ws://$this"
    }

    override val settings: AsyncClientServerConfig get() = adminContext

    /**
     * Reports true without contacting the endpoint.
     */
    override fun isAvailable(): Boolean = true

    override fun getQueueMessageCounts(): Map<String, Int> {
        debugLogWithTag("WebSocket protocol doesn't support message count retrieval via standard client API", executionMode)
        return emptyMap()
    }

    override fun createTopicsIfNotExist(topics: List<String>, partitions: Int, replicationFactor: Short) {
        debugLogWithTag("WebSocket channels are created automatically on connection. Channels: ${topics.joinToString(", ")}", executionMode)
        // Channels are checked one after another, each inside its own runBlocking, so the call can
        // block up to five seconds per channel. Any failure, including a timeout, is logged and
        // the remaining channels are still checked.
        topics.forEach { channel ->
            runBlocking {
                try {
                    withTimeout(5000) {
                        val url = buildUrl(channel)
                        httpClient.webSocket(urlString = url) {
                            // The session is closed as soon as it opens, so a completed handshake
                            // alone counts as verified.
                            close(CloseReason(CloseReason.Codes.NORMAL, "Channel verification"))
                        }
                        debugLogWithTag("Verified WebSocket channel access: $channel", executionMode)
                    }
                } catch (e: Exception) {
                    consoleLogWithTag("Error verifying WebSocket channel '$channel': ${e.message}", executionMode)
                }
            }
        }
    }

    override fun close() {
        try {
            // Closing runs on its own thread so a hanging close cannot hold the caller past five
            // seconds. If the thread is still alive after the wait, it is interrupted and the
            // method returns anyway.
            val closeThread = Thread { httpClient.closeHttpClient() }
            closeThread.start()
            closeThread.join(5000) // Wait max 5 seconds
            if (closeThread.isAlive) {
                closeThread.interrupt()
                debugLogWithTag("WebSocket Admin Client close operation timed out after 5 seconds", executionMode)
            } else {
                debugLogWithTag("WebSocket Admin Client closed", executionMode)
            }
        } catch (e: Exception) {
            consoleLogWithTag("Error closing WebSocket Admin Client: ${e.message}", executionMode)
        }
    }

    private fun buildUrl(path: String): String {
        val uri = URI(endpoint)
        val basePath = uri.path?.trimEnd('/') ?: ""
        val fullPath = if (path.startsWith("/")) path else "/$path"
        val builder = StringBuilder()
        builder.append(uri.scheme ?: "ws")
        builder.append("://")
        builder.append(uri.host)
        if (uri.port > 0) {
            builder.append(":")
            builder.append(uri.port)
        }
        builder.append(basePath)
        builder.append(fullPath)
        if (!uri.query.isNullOrBlank()) {
            builder.append("?").append(uri.query)
        }
        return builder.toString()
    }

    private fun WebSockets.Config.configureWebSockets() {
        // A property is used only when it is a String that parses as a Long. Otherwise the
        // defaults apply: 20 s ping interval, unlimited frame size and, in configureEngine, a 60 s
        // request timeout.
        val pingInterval = (settings.adminProps["ping.interval"] as? String)?.toLongOrNull() ?: 20_000L
        this.pingIntervalMillis = pingInterval

        val maxFrameSize = (settings.adminProps["max.frame.size"] as? String)?.toLongOrNull() ?: Long.MAX_VALUE
        this.maxFrameSize = maxFrameSize
    }

    private fun CIOEngineConfig.configureEngine() {
        val timeout = (settings.adminProps["request.timeout"] as? String)?.toLongOrNull() ?: 60_000L
        requestTimeout = timeout
    }

    private fun HttpClientConfig<CIOEngineConfig>.configureClient() {
        install(WebSockets) { configureWebSockets() }
        engine { configureEngine() }
    }

    private fun HttpClient.closeHttpClient() {
        try {
            // Errors are logged only at debug level so the closing thread ends quietly.
            close()
        } catch (ex: Exception) {
            debugLogWithTag("Exception during WebSocket HTTP client close: ${ex.message}", executionMode)
        }
    }
}
