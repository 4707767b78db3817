package io.ralraro.async.contract

/**
 * Equality and hashing use all four fields.
 */
data class Channel(
    val name: String,
    val messages: Map<String, Any?>,
    val servers: Set<Server>,
    val address: String,
)
