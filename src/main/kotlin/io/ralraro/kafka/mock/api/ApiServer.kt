/*
 * Serves the Kafka mock's control API over an embedded Netty server and passes each route on to
 * the KafkaMock it was given. Posted expectations are decoded from JSON by Jackson and handed to
 * setExpectations. The verify and state routes read the mock's message lists, and the state delete
 * route resets them. The engine is built when the class is constructed but listens only after
 * start.
 */
package io.ralraro.kafka.mock.api

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.jackson.jackson
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ralraro.async.mock.server.AsyncMockAPIServer.Companion.DEFAULT_API_SERVER_PORT
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.model.Expectation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

/**
 * The Kafka mock's HTTP API: set expectations, verify them, read or clear the received messages,
 * and stop the mock. The port comes from the API_SERVER_PORT property or environment variable.
 */
class ApiServer(
    private val kafkaMock: KafkaMock,
    private val port: Int = (System.getProperty("API_SERVER_PORT") ?: System.getenv("API_SERVER_PORT"))?.toIntOrNull() ?: DEFAULT_API_SERVER_PORT
) {
    /**
     * The system property takes precedence over the environment variable for the port, and a
     * missing or non-numeric value falls back to DEFAULT_API_SERVER_PORT.
     */
    private val engine = embeddedServer(Netty, port) {
        install(ContentNegotiation) {
            jackson()
        }

        routing {
            // Body: [{"topic": "...", "count": 1, "headers": {"name": "value"}}]; replaces earlier expectations.
            post("/_ralraro/expectations") {
                // A body that cannot be decoded and an exception thrown by setExpectations both
                // get a 400 reply with the cause message.
                runCatching { kafkaMock.setExpectations(call.receive<List<Expectation>>()) }
                    .onSuccess { call.respond(HttpStatusCode.OK) }
                    .onFailure { call.respond(HttpStatusCode.BadRequest, exceptionCauseMessage(it)) }
            }

            get("/_ralraro/verify") {
                call.respond(kafkaMock.verifyExpectations())
            }

            get("/_ralraro/state") {
                call.respond(
                    mapOf(
                        "validMessages" to kafkaMock.validMessages,
                        "invalidMessages" to kafkaMock.invalidMessages
                    )
                )
            }

            delete("/_ralraro/state") {
                kafkaMock.clearState()
                call.respond(HttpStatusCode.OK)
            }

            // The reply goes out before the mock stops and the process exits.
            post("/_ralraro/stop") {
                call.respond("Kafka mock is stopping...")
                // The 500 ms delay leaves time for the reply to go out. Then stop runs with verify
                // = false, and exitProcess ends the JVM with status 0.
                GlobalScope.launch {
                    delay(500)
                    kafkaMock.stop(verify = false)
                    exitProcess(0)
                }
            }
        }
    }

    fun start() {
        println("Starting API server on port: $port")
        engine.start()
    }

    fun stop() {
        engine.stop()
    }
}
