/*
 * Holds an unparsed message: payload text, header text (empty by default) and optional raw text.
 */
package io.ralraro.kafka.mock.model

class MessageData(val payload: String, val headers: String = "", val rawMessage: String? = null)
