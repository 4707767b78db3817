// Stand-in for an AWS SNS endpoint: the Query API calls ListTopics, CreateTopic and Publish over HTTP on loopback.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SnsServer(port: Int = 0) : AutoCloseable {
    data class Published(val topicArn: String, val message: String, val attributes: Map<String, String>, val groupId: String?, val deduplicationId: String?)

    val topics: MutableMap<String, Map<String, String>> = java.util.concurrent.ConcurrentHashMap()
    val published = CopyOnWriteArrayList<Published>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange ->
            val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { it.isNotEmpty() }
                .associate { it.substringBefore('=').urlDecode() to it.substringAfter('=', "").urlDecode() }
            val (status, body) = handle(form)
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/xml")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun String.urlDecode() = URLDecoder.decode(this, Charsets.UTF_8)

    /**
     * Every ARN uses one fixed region and account, while real SNS ARNs carry the caller's region
     * and account.
     */
    private fun arnOf(name: String) = "arn:aws:sns:us-east-1:000000000000:$name"

    // Indexed Query parameters such as Attributes.entry.1.key / .value, gathered into a map.
    private fun entries(form: Map<String, String>, prefix: String, key: String, value: String): Map<String, String> =
        form.keys.mapNotNull { Regex("^${Regex.escape(prefix)}\\.(\\d+)\\.${Regex.escape(key)}$").find(it)?.groupValues?.get(1) }
            .associate { i -> form.getValue("$prefix.$i.$key") to form["$prefix.$i.$value"].orEmpty() }

    fun createTopic(name: String, attributes: Map<String, String> = emptyMap()): String =
        arnOf(name).also { topics.putIfAbsent(it, attributes) }

    private fun handle(form: Map<String, String>): Pair<Int, String> = when (form["Action"]) {
        "ListTopics" -> 200 to response("ListTopics",
            "<Topics>${topics.keys.joinToString("") { "<member><TopicArn>$it</TopicArn></member>" }}</Topics>")
        "CreateTopic" -> 200 to response("CreateTopic", "<TopicArn>${createTopic(form["Name"].orEmpty(), entries(form, "Attributes.entry", "key", "value"))}</TopicArn>")
        "Publish" -> {
            val arn = form["TopicArn"].orEmpty()
            if (arn !in topics) 404 to error("NotFound", "Topic does not exist")
            else {
                // Only Value.StringValue is read, so a binary attribute is stored with an empty
                // value and DataType is dropped; real SNS keeps binary attribute values.
                val attributes = entries(form, "MessageAttributes.entry", "Name", "Value.StringValue")
                // Published messages are only recorded here and reach no subscriber, unlike real
                // SNS.
                published += Published(arn, form["Message"].orEmpty(), attributes, form["MessageGroupId"], form["MessageDeduplicationId"])
                200 to response("Publish", "<MessageId>${UUID.randomUUID()}</MessageId>")
            }
        }
        else -> 400 to error("InvalidAction", "Unknown action ${form["Action"]}")
    }

    private fun response(action: String, result: String) =
        """<${action}Response xmlns="http://sns.amazonaws.com/doc/2010-03-31/"><${action}Result>$result</${action}Result>""" +
            """<ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId></ResponseMetadata></${action}Response>"""

    private fun error(code: String, message: String) =
        """<ErrorResponse><Error><Type>Sender</Type><Code>$code</Code><Message>$message</Message></Error><RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>"""

    override fun close() = server.stop(0)

    companion object {
        // Arguments: <port> [<topic name> ...]: the topics are created at start.
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SnsServer(args.firstOrNull()?.toInt() ?: 0)
            args.drop(1).forEach { server.createTopic(it) }
            println("SNS stand-in listening on ${server.url}")
        }
    }
}
