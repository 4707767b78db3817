package io.ralraro.async.api

import io.ralraro.async.contract.Server2

data class ServerDTO(val name: String, val host: String, val protocol: String) {
    /**
     * Takes name, host and protocol from Server2 when constructed.
     */
    constructor(server: Server2)  : this(server.name, server.host, server.protocol)
}
