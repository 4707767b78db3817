/*
 * Pairs a generated message value with the externalised example payload built from it.
 */
package io.ralraro.async.exchange

import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.message.MessageValue

data class ExternalisedExamplePayloadWithMessageValue(val externalisedExamplePayload: ExternalisedExamplePayload, val messageValue: MessageValue)
