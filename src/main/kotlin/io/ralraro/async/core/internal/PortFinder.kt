package io.ralraro.async.core.internal

import java.net.ServerSocket

class PortFinder {
    fun findFreePort(): Int {
        // port 0 lets the system pick any free port
        val port = ServerSocket(0).use { it.localPort }

        // localPort is -1 when unbound; never hand back a non-positive port.
        if(port > 0)
            return port

        throw RuntimeException("Could not find a free port")
    }
}
