package io.ralraro.async.contract

/**
 * Held in a Set by Channel, so all three fields decide duplicates.
 */
data class Server(
    val name: String,
    val host: String,
    val protocol: String,
)
