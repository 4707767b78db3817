/*
 * Mirrors the message-layer correlation location in the API layer, mapping each constant
 * one-to-one through from().
 */
package io.ralraro.async.api

enum class CorrelationLocation {
    HEADER,
    PAYLOAD;

    companion object {
        fun from(correlationLocationType: io.ralraro.async.message.CorrelationLocation): CorrelationLocation {
            // The when has no else branch, so a new message-layer constant stops compilation here
            // until it is mapped.
            return when (correlationLocationType) {
                io.ralraro.async.message.CorrelationLocation.HEADER -> HEADER
                io.ralraro.async.message.CorrelationLocation.PAYLOAD -> PAYLOAD
            }
        }
    }
}
