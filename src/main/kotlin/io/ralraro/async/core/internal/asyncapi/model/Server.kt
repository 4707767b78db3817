/*
 * Immutable host-and-protocol pair, with a factory that pairs every host with every protocol.
 */
package io.ralraro.async.core.internal.asyncapi.model

data class Server(
    val name: String,
    val host: String,
    val protocol: String
) {
    companion object {
        // One server for every protocol and host pair, numbered from 1 across all pairs
        fun createServers(hosts: Set<String>, protocols: Set<String>): List<Server> {
            // Both lambdas share this counter, so numbering runs on across protocols: hosts {a,b}
            // with protocols {p,q} give 1=(p,a), 2=(p,b), 3=(q,a), 4=(q,b).
            var serverCount = 0
            return protocols.flatMap { protocol ->
                hosts.map { host ->
                    serverCount++
                    Server(
                        name = "available-server-" + serverCount,
                        host = host,
                        protocol = protocol
                    )
                }
            }
        }
    }
}
