/*
 * Describes a server by name, host and protocol, and builds one server for every protocol and host
 * pair.
 */
package io.ralraro.async.core.model

data class Server(val name: String, val host: String, val protocol: String) {

    companion object {
        /**
         * One counter shared by both lambdas numbers the servers from 1 in iteration order, with
         * protocols as the outer loop: two protocols and two hosts give available-server-1 to
         * available-server-4, and the first protocol takes 1 and 2.
         */
        fun createServers(hosts: Set<String>, protocols: Set<String>): List<Server> {
            var serverCounter = 0

            return protocols.flatMap {
                protocol ->
                hosts.map { host -> Server("available-server-${++serverCounter}", host, protocol) }
            }
        }
    }
}
