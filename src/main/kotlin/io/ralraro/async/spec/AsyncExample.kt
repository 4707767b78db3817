/*
 * Groups an example's name, channel name, operation, payload and optional headers.
 */
package io.ralraro.async.spec

data class AsyncExample(
    val name: String,
    val channelName: String,
    val operation: String,
    val payload: String,
    val headers: Map<String, String> = emptyMap()
)
