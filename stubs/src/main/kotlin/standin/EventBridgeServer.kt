// Stand-in for an AWS EventBridge endpoint: the JSON 1.1 calls PutEvents, ListEventBuses and CreateEventBus over HTTP on loopback.
package standin

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EventBridgeServer(port: Int = 0) : AutoCloseable {
    data class Event(val eventBusName: String, val source: String, val detailType: String, val detail: String, val resources: List<String>)

    private val mapper = ObjectMapper()
    val buses: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { add("default") }
    val events = CopyOnWriteArrayList<Event>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    init {
        // Requests are answered without any SigV4 signature or credential check, which real
        // EventBridge requires; only the X-Amz-Target header picks the operation.
        server.createContext("/") { exchange ->
            val target = exchange.requestHeaders.getFirst("X-Amz-Target").orEmpty().substringAfter("AWSEvents.")
            val request = mapper.readTree(exchange.requestBody.readBytes().takeIf { it.isNotEmpty() } ?: "{}".toByteArray())
            val (status, body) = handle(target, request)
            val bytes = mapper.writeValueAsBytes(body)
            exchange.responseHeaders.add("Content-Type", "application/x-amz-json-1.1")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /**
     * Every ARN uses one fixed region and account, while real EventBridge ARNs carry the caller's
     * region and account.
     */
    private fun arnOf(name: String) = "arn:aws:events:us-east-1:000000000000:event-bus/$name"

    private fun handle(target: String, request: com.fasterxml.jackson.databind.JsonNode): Pair<Int, Any> = when (target) {
        "ListEventBuses" -> 200 to mapOf("EventBuses" to buses.map { mapOf("Name" to it, "Arn" to arnOf(it)) })
        "CreateEventBus" -> {
            val name = request.path("Name").asText()
            if (!buses.add(name)) 400 to mapOf("__type" to "ResourceAlreadyExistsException", "message" to "Event bus $name already exists.")
            else 200 to mapOf("EventBusArn" to arnOf(name))
        }
        "PutEvents" -> {
            // Each entry is kept when its bus exists; otherwise it is reported as a failed entry.
            val results = request.path("Entries").map { entry ->
                val bus = entry.path("EventBusName").asText("default").substringAfterLast('/').ifEmpty { "default" }
                if (bus !in buses) mapOf("ErrorCode" to "ResourceNotFoundException", "ErrorMessage" to "Event bus $bus does not exist.")
                else {
                    // Detail is stored as text without checking that it is a JSON object, and
                    // events reach no rules or targets, unlike real EventBridge.
                    events += Event(bus, entry.path("Source").asText(), entry.path("DetailType").asText(), entry.path("Detail").asText(),
                        entry.path("Resources").map { it.asText() })
                    mapOf("EventId" to UUID.randomUUID().toString())
                }
            }
            200 to mapOf("FailedEntryCount" to results.count { "ErrorCode" in it }, "Entries" to results)
        }
        else -> 400 to mapOf("__type" to "UnknownOperationException", "message" to "Unknown operation $target")
    }

    override fun close() = server.stop(0)

    companion object {
        // Arguments: <port> [<event bus name> ...]: the buses are created at start.
        @JvmStatic
        fun main(args: Array<String>) {
            val server = EventBridgeServer(args.firstOrNull()?.toInt() ?: 0)
            server.buses += args.drop(1)
            println("EventBridge stand-in listening on ${server.url}")
        }
    }
}
