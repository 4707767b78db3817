package io.ralraro.async.exchange

import io.ralraro.license.core.RalraroProtocol

fun findProtocol(key: String): RalraroProtocol {
    // Unmatched keys throw rather than return null.
    return RalraroProtocol.entries.find { it.key == key } ?: throw IllegalArgumentException("Unknown ralraro protocol: $key")
}
