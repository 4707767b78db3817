/*
 * Runs a Netty HTTP control server beside an AsyncMock so clients can capture snapshots, check how
 * often examples or channels were hit, and shut the mock down. The engine and its routes are built
 * when the object is constructed, but they only listen once start() is called. Handlers call into
 * the shared mock and reply with plain text or a Jackson-serialised map. Bad verify queries are
 * rejected with 400 before the mock is queried. Both stop routes end the whole JVM shortly after
 * replying, so stop() only serves callers that embed the server.
 */
package io.ralraro.async.mock.server

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.constants.read
import io.ralraro.async.mock.AsyncMock
import io.ralraro.core.utilities.exceptionCauseMessage
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * The port argument defaults to apiServerPort(), which is evaluated again for each construction
 * that omits it.
 */
class AsyncMockAPIServer(
    private val mock: AsyncMock,
    private val port: Int = apiServerPort()
) {
    private val executionMode = ExecutionMode.MOCK
    /**
     * Jackson content negotiation lets the count maps returned by verify go out as JSON objects.
     */
    private val engine = embeddedServer(Netty, port) {
        install(ContentNegotiation) {
            jackson()
        }

        routing {
            post("/_ralraro/snapshot") {
                this@AsyncMockAPIServer.captureSnapshot(call)
            }

            post("/_ralraro/stop") {
                this@AsyncMockAPIServer.stopAsyncMock(call)
            }

            get("/_ralraro/verify") {
                this@AsyncMockAPIServer.verify(call)
            }

            // This legacy path adds deprecation headers and then behaves exactly like
            // /_ralraro/stop.
            post("/stop") {
                notifyAsDeprecatedEndpoint(call, "/stop", "/_ralraro/stop")
                stopAsyncMock(call)
            }
        }
    }

    fun start() {
        consoleLogWithTag("Starting API server on port: $port", executionMode)
        // Ktor's start() does not wait by default, so this returns while the server keeps running
        // on its own threads.
        engine.start()
    }

    fun stop() {
        consoleLogWithTag("Stopping API server...", executionMode)
        engine.stop()
        consoleLogWithTag("API server stopped.")
    }

    // Exactly one query parameter is accepted: 'exampleIds' or 'channels', holding a comma-separated list
    private suspend fun verify(call: ApplicationCall) {
        val queryParameters = call.request.queryParameters
        // entries() groups repeated names into one entry, so ?exampleIds=a&exampleIds=b passes the
        // size check, but only the first value "a" is read below.
        val query = queryParameters.entries()
            .also { if(it.size != 1) {
                val message = "Expected only a single query parameter but got ${queryParameters.names().joinToString(",")}"
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(message)
                return
            }
        }.first().let {
            if(it.key !in setOf(EXAMPLE_IDS_PARAM, CHANNELS_PARAM)) {
                "Expected query parameter named 'exampleIds' or 'channels' but got '${it.key}'".let { message ->
                    call.response.status(HttpStatusCode.BadRequest)
                    call.respond(message)
                }
                return
            }

            // Ids are split on commas, trimmed, blanks dropped and duplicates merged, so "a, ,b,a"
            // becomes {"a","b"}.
            VerifyQuery(it.key, it.value.firstOrNull().orEmpty().split(",").map { id -> id.trim() }.filter { id -> id.isNotEmpty() }.toSet())
        }.also {
            // A present but blank parameter, such as ?channels= or ?channels=,, leaves an empty
            // set and gets a 400.
            if(it.values.isEmpty()) {
                val message = "Expected query parameter named '${it.key}'"
                call.response.status(HttpStatusCode.BadRequest)
                call.respond(message)
                return
            }
        }

        // The key was already limited to the two known names, so no other branch is needed.
        when(query.key) {
            EXAMPLE_IDS_PARAM -> respondWithExampleCounts(call, query.values)
            CHANNELS_PARAM -> respondWithChannelCounts(call, query.values)
        }
    }

    private suspend fun respondWithExampleCounts(call: ApplicationCall, exampleIds: Set<String>) {
        // Records without an exampleId are skipped, and every requested id appears in the reply.
        // Records [x, x, y] with a request for {x, z} give {x: 2, z: 0}.
        mock.ctrfTestResultRecords().mapNotNull { it.exampleId }
            .groupBy { it }
            .mapValues { it.value.size }
            .let { counts -> exampleIds.associateWith { id -> counts[id] ?: 0 } }
            .also {
                call.response.status(HttpStatusCode.OK)
                call.respond(it)
            }
    }

    private suspend fun respondWithChannelCounts(call: ApplicationCall, channelIds: Set<String>) {
        runCatching {
            val counts = mock.channelCounts(channelIds.toList())
            call.response.status(HttpStatusCode.OK)
            call.respond(counts)
        }.onFailure {
            when(it) {
                is NoSuchElementException -> {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond(it.message ?: "No active expectation found")
                }
                else -> {
                    consoleLogWithTag(exceptionCauseMessage(it) + newLine + newLine + it.stackTraceToString(), executionMode)
                    call.response.status(HttpStatusCode.InternalServerError)
                    call.respond("An error occurred while verifying channel counts")
                }
            }
        }
    }

    private suspend fun captureSnapshot(call: ApplicationCall) {
        try {
            mock.snapshot()
            call.respond(HttpStatusCode.OK)
        } catch (e: Throwable) {
            consoleLogWithTag(exceptionCauseMessage(e) + newLine + newLine + e.stackTraceToString(), executionMode)
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("An error occurred while capturing the snapshot.")
        }
    }

    private suspend fun stopAsyncMock(call: ApplicationCall) {
        // Reports are dumped before the reply, so they are written before the client hears that
        // the server is stopping.
        mock.dumpReports()
        call.respond("Async mock server is stopping...")
        consoleLogWithTag("Received stop request. Stopping the async mock server...", executionMode)
        // The 500 ms delay gives the reply time to be sent before the mock is stopped and the
        // process exits with status 0.
        GlobalScope.launch {
            delay(500)
            mock.stop(false)
            exitProcess(0)
        }
    }

    private fun notifyAsDeprecatedEndpoint(call: ApplicationCall, oldPath: String, newPath: String) {
        StringBuilder("The endpoint '")
            .append(oldPath)
            .append("' is deprecated and will be removed on ")
            .append(DEPRECATION_DATE)
            .append(". Please use '")
            .append(newPath)
            .append("' instead.")
            .toString().also { message ->
                consoleLogWithTag("DEPRECATION NOTICE: $message", executionMode)
                // Any failure while appending the headers is ignored, so the legacy stop request
                // still goes ahead.
                runCatching {
                    call.response.headers.append("Warning", "299 - Deprecated - $message")
                    call.response.headers.append("Deprecation", DEPRECATION_DATE)
                }
            }
    }

    companion object {
        const val DEFAULT_API_SERVER_PORT = 9999
        private const val DEPRECATION_DATE = "2026-07-01"
        private const val API_SERVER_PORT_KEY = "API_SERVER_PORT"
        private const val EXAMPLE_IDS_PARAM = "exampleIds"
        private const val CHANNELS_PARAM = "channels"

        /**
         * Falls back to 9999 if reading the setting throws or its value does not parse as an Int.
         */
        fun apiServerPort(): Int = runCatching { read(API_SERVER_PORT_KEY).toInt() }.getOrElse { DEFAULT_API_SERVER_PORT }
    }

    /**
     * Holds the accepted parameter name and its parsed, non-empty, de-duplicated ids.
     */
    private data class VerifyQuery(val key: String, val values: Set<String>)
}
