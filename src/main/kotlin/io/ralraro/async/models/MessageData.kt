/*
 * Holds a message payload and its headers as strings, plus optional raw text.
 */
package io.ralraro.async.models

class MessageData(
    val payload: String,
    val headers: String = "",
    val rawMessage: String? = null
)
