/*
 * Binds a server socket to port zero so the system picks a free port, then closes it and returns
 * that number.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.log.logger
import java.net.ServerSocket

fun findRandomFreePort(serviceName: String): Int {
    var port = 0

    ServerSocket(0).use { serverSocket ->
        port = serverSocket.localPort
    }

    if(port > 0) {
        logger.log("Free port found: $port for $serviceName")
        return port
    }

    throw RuntimeException("Could not find a free port")
}
