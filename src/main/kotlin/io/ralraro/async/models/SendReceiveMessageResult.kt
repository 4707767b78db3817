/*
 * Carries a success flag plus an optional message, which stays empty unless a caller supplies one.
 */
package io.ralraro.async.models

data class SendReceiveMessageResult(
    val success: Boolean,
    val message: String = ""
)
