// Stand-in for the maker's `application` package top level: finds a free loopback TCP port.
package application

import java.net.InetAddress
import java.net.ServerSocket

fun findRandomFreePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
