/*
 * Asks the operating system for a free port by binding port 0, then closes the socket and returns
 * that port number.
 */
package io.ralraro.async.support

import java.net.ServerSocket

class PortFinder {
    fun findFreePort(): Int {
        ServerSocket(0).use { serverSocket ->
            return serverSocket.localPort.takeIf { it > 0 }
                ?: throw RuntimeException("Could not find a free port")
        }
    }

}
