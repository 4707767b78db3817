/*
 * Chooses how message payloads are resolved and parsed from the payload pattern's type: an
 * AvroPattern gets an AvroPayloadParser, and any other pattern gets UnsupportedResolver.
 */
package io.ralraro.async.message

import io.ralraro.async.avro.registry.AvroPattern
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.Value

interface MessageResolver {
    fun resolve(message: MessageValue, resolver: Resolver): Value
    fun toValue(message: MessageValue): Value
    fun parseMessage(message: MessageValue): MessageResponse

    companion object Factory {
        fun create(payloadPattern: Pattern): MessageResolver {
            // The check is by runtime type, so a wrapper or reference pattern that is not itself
            // an AvroPattern falls through to UnsupportedResolver.
            return when (payloadPattern) {
                is AvroPattern -> AvroPayloadParser(payloadPattern)
                else -> UnsupportedResolver
            }
        }
    }
}
