package io.ralraro.async.contract

/**
 * Held in a Set by Channel2, so all three fields decide duplicates.
 */
data class Server2(
    val name: String,
    val host: String,
    val protocol: String,
) {
    // Printed under the Server type name
    override fun toString(): String =
        "Server(name=$name, host=$host, protocol=$protocol)"
}
