package io.ralraro.async.contract

/**
 * Equality and hashing use all four fields, while toString prints "Channel".
 */
data class Channel2(
    val name: String,
    val messages: Map<String, Any?>,
    val servers: Set<Server2>,
    val address: String,
) {
    // Printed under the Channel type name
    override fun toString(): String =
        "Channel(name=$name, messages=$messages, servers=$servers, address=$address)"
}
