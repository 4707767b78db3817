package io.ralraro.async.exchange

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.license.core.RalraroProtocol

fun findProtocol(key: String): RalraroProtocol {
    // Unmatched keys throw rather than return null. A protocol without its own entry (ibmmq) counts
    // under its AsyncProtocol's licenseProtocol.
    return RalraroProtocol.entries.find { it.key == key } ?: AsyncProtocol.entries.find { it.value == key }?.licenseProtocol
        ?: throw IllegalArgumentException("Unknown ralraro protocol: $key")
}
