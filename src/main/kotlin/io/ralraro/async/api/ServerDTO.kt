package io.ralraro.async.api

import io.ralraro.async.contract.Server

data class ServerDTO(val name: String, val host: String, val protocol: String) {
    /**
     * Takes name, host and protocol from Server when constructed.
     */
    constructor(server: Server)  : this(server.name, server.host, server.protocol)
}
