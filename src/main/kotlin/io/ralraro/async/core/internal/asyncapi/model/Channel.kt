/*
 * Immutable value describing one channel: name, messages keyed by string, server names and
 * address.
 */
package io.ralraro.async.core.internal.asyncapi.model

data class Channel(
    val name: String,
    val messages: Map<String, Any>,
    val servers: Set<String>,
    val address: String
)
