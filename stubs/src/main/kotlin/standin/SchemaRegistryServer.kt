// Stand-in for a Confluent-style schema registry: registers schemas under subjects and serves them by subject version and id, over HTTP on loopback.
package standin

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class SchemaRegistryServer(port: Int = 0) : AutoCloseable {
    private val mapper = ObjectMapper()
    // Schema ids start at 1; the same schema keeps its id across subjects.
    val schemas = mutableListOf<String>()
    val subjects = mutableMapOf<String, MutableList<Int>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/').split('/')
            val (status, body) = synchronized(this) {
                when {
                    // POST /subjects/{subject}/versions {"schema": "..."} -> {"id": N}
                    exchange.requestMethod == "POST" && path.size == 3 && path[0] == "subjects" && path[2] == "versions" ->
                        200 to mapper.writeValueAsString(mapOf("id" to register(path[1], mapper.readTree(exchange.requestBody).path("schema").asText())))
                    // GET /subjects/{subject}/versions/{version|latest}[/schema]
                    path.size in 4..5 && path[0] == "subjects" && path[2] == "versions" -> {
                        val ids = subjects[path[1]].orEmpty()
                        // A version of -1 gives 404 here, while a Confluent registry reads it as
                        // the latest version.
                        val version = if (path[3] == "latest") ids.size else path[3].toIntOrNull() ?: 0
                        val id = ids.getOrNull(version - 1)
                        when {
                            id == null -> 404 to """{"error_code":40401,"message":"Subject '${path[1]}' or version ${path[3]} not found"}"""
                            path.size == 5 && path[4] == "schema" -> 200 to schemas[id - 1]
                            else -> 200 to mapper.writeValueAsString(mapOf("subject" to path[1], "version" to version, "id" to id, "schema" to schemas[id - 1]))
                        }
                    }
                    // GET /schemas/ids/{id}
                    path.size == 3 && path[0] == "schemas" && path[1] == "ids" ->
                        schemas.getOrNull((path[2].toIntOrNull() ?: 0) - 1)?.let { 200 to mapper.writeValueAsString(mapOf("schema" to it)) }
                            ?: (404 to """{"error_code":40403,"message":"Schema ${path[2]} not found"}""")
                    else -> 404 to """{"error_code":404,"message":"No route for ${exchange.requestURI.path}"}"""
                }
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/vnd.schemaregistry.v1+json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @Synchronized
    fun register(subject: String, schema: String): Int {
        // Every schema is parsed as Avro, any schemaType in the request is ignored, and no
        // compatibility check is made, whereas a Confluent registry also takes JSON Schema and
        // Protobuf and rejects incompatible versions.
        val normalized = org.apache.avro.Schema.Parser().parse(schema).toString()
        val id = schemas.indexOf(normalized).let { if (it >= 0) it + 1 else schemas.apply { add(normalized) }.size }
        val versions = subjects.getOrPut(subject) { mutableListOf() }
        if (id !in versions) versions += id
        return id
    }

    override fun close() = server.stop(0)

    companion object {
        // Arguments: <port> [<subject>=<schema file> ...]
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SchemaRegistryServer(args.firstOrNull()?.toInt() ?: 0)
            args.drop(1).forEach { server.register(it.substringBefore('='), File(it.substringAfter('=')).readText()) }
            println("Schema registry stand-in listening on ${server.url}")
        }
    }
}
