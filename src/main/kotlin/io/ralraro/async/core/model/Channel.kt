/*
 * Holds a channel's name, keyed messages, server names and address.
 */
package io.ralraro.async.core.model

data class Channel(val name: String, val messages: Map<String, Any>, val servers: Set<String>, val address: String) {}
