/*
 * Labels formatPrettyPrint writes before the timestamp, payload and headers lines.
 */
package io.ralraro.async.core.message.value

data class PrettyPrintMetadata(
    val timestampKey: String = "Timestamp",
    val payloadKey: String = "Payload",
    val headersKey: String = "Headers"
)
