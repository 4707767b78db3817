/*
 * Outcome of a request; success needs a successful trigger result and a sent request message
 * without error.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.TriggerResult

data class RequestMessageInfo(
    val requestTopic: String,
    val triggerResult: TriggerResult,
    val requestMessageSent: MessageSent?
) {
    fun success(): Boolean =
        triggerResult.result().isSuccess() && requestMessageSent != null && requestMessageSent.errorMessage == null
}
