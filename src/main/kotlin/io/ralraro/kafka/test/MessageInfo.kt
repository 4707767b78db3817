/*
 * Per-topic outcome; success requires a sent message carrying no error message.
 */
package io.ralraro.kafka.test

data class MessageInfo(val topic: String, val messageSent: MessageSent?, val skipped: Boolean) {
    fun success(): Boolean {
        return messageSent != null && messageSent.errorMessage == null
    }
}
