// Stand-in for the maker's io.ralraro.stub library: mock runner contract and bounded readiness waits.
package io.ralraro.stub

import kotlinx.coroutines.delay
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.TimeoutException
import kotlin.time.Duration
import kotlin.time.TimeSource

interface RalraroMockRunner : Callable<Int>, AutoCloseable {
    suspend fun checkReadiness()
}

private const val POLL_MILLIS = 100L

/** Polls [block] until it returns non-null; throws TimeoutException once [timeout] has passed. */
suspend fun <T> waitForNotNull(timeout: Duration, name: String, block: () -> T?): T {
    val deadline = TimeSource.Monotonic.markNow() + timeout
    while (true) {
        block()?.let { return it }
        if (deadline.hasPassedNow()) throw TimeoutException("$name was not ready within $timeout")
        delay(POLL_MILLIS)
    }
}

/** Tries to open a TCP connection until one succeeds (true) or [timeout] passes (false). */
suspend fun waitUntilConnectable(host: String, port: Int, timeout: Duration): Boolean {
    val deadline = TimeSource.Monotonic.markNow() + timeout
    while (true) {
        val connected = runCatching {
            Socket().use { it.connect(InetSocketAddress(host, port), 1000) }
        }.isSuccess
        if (connected) return true
        if (deadline.hasPassedNow()) return false
        delay(POLL_MILLIS)
    }
}
