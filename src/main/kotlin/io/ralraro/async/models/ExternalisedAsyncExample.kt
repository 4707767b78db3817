/*
 * Holds a channel, an operation and a message payload as plain strings.
 */
package io.ralraro.async.models

class ExternalisedAsyncExample(
    val channel: String,
    val operation: String,
    val messagePayload: String
)
