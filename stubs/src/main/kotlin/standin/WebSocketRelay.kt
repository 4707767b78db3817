// Stand-in for a WebSocket broker: a Ktor server on loopback that forwards each frame received on /{channel} to the other sessions on that path.
package standin

import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.request.path
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class WebSocketRelay(port: Int = 0) : AutoCloseable {
    private val sessions = ConcurrentHashMap<String, MutableList<DefaultWebSocketServerSession>>()
    // Every text or binary frame received, by path, so a test can read what arrived.
    val received = CopyOnWriteArrayList<Pair<String, String>>()

    private val server: EmbeddedServer<NettyApplicationEngine, *> = embeddedServer(Netty, port = port, host = "localhost") {
        install(WebSockets)
        routing {
            webSocket("/{path...}") {
                val path = call.request.path()
                val peers = sessions.computeIfAbsent(path) { CopyOnWriteArrayList() }
                peers += this
                try {
                    for (frame in incoming) {
                        val copy = when (frame) {
                            is Frame.Text -> frame.readText().let { received += path to it; Frame.Text(it) }
                            is Frame.Binary -> frame.readBytes().let { received += path to String(it); Frame.Binary(true, it) }
                            else -> continue
                        }
                        peers.filter { it !== this }.forEach { peer -> runCatching { peer.send(copy.copy()) } }
                    }
                } finally {
                    peers -= this
                }
            }
        }
    }.start(wait = false)

    val port: Int = runBlocking { server.engine.resolvedConnectors().first().port }
    val url: String get() = "ws://localhost:$port"

    override fun close() = server.stop(100, 1000)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            println("WebSocket relay stand-in listening on ${WebSocketRelay(args.firstOrNull()?.toInt() ?: 0).url}")
            Thread.currentThread().join()
        }
    }
}
