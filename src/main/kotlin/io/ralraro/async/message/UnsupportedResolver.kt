package io.ralraro.async.message

import io.ralraro.core.Resolver
import io.ralraro.core.value.Value

/**
 * For payloads without a binary encoding: JSON text (received bytes included) is read as JSON, any
 * other payload is used as it is, and a message is sent as its text.
 */
object UnsupportedResolver : MessageResolver {
    override fun resolve(message: MessageValue, resolver: Resolver): Value = toValue(message)

    override fun toValue(message: MessageValue): Value = message.withParsedPayload().payload

    override fun parseMessage(message: MessageValue): MessageResponse = MessageResponse.BinaryPayload(message.payloadAsBytes())
}
