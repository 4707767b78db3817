/*
 * Works out which single protocol a spec's bindings name and reads a message key schema from them.
 * getKeyPattern first asks getProtocolName for the one protocol across all binding levels. It then
 * looks that protocol up through getKeySchema and parses the schema it finds with the given
 * parser.
 */
package io.ralraro.async.pattern

import com.asyncapi.bindings.kafka.v0._5_0.message.KafkaMessageBinding
import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import io.ralraro.core.pattern.Pattern

object MessageBindingResolver {
    fun getProtocolName(vararg bindings: Map<String, Any>?): String? {
        // Keys from every non-null map are merged and deduplicated. For example, kafka on both the
        // channel and the message counts once, while kafka plus amqp throws.
        val protocols = bindings.filterNotNull().flatMap { it.keys }.distinct()
        
        return when {
            protocols.isEmpty() -> null
            protocols.size == 1 -> protocols.first()
            else -> throw UnsupportedOperationException(
                "Multiple protocol bindings found in spec. " +
                "Only a single binding block is currently supported. Please specify only the relevant protocol binding."
            )
        }
    }

    fun getKeyPattern(
        channelBindings: Map<String, Any>?,
        operationBindings: Map<String, Any>?,
        messageBindings: Map<String, Any>?,
        schemaResolver: AsyncApiSchemaParser
    ): Pattern? {
        // No binding at any level means no key pattern, and the multiple-protocol exception
        // propagates to the caller.
        val protocol = getProtocolName(channelBindings, operationBindings, messageBindings) ?: return null
        // All three levels decide the protocol. The key schema is read from messageBindings, where
        // the message binding declares it, else from channelBindings.
        val keySchema = getKeySchema(messageBindings, protocol) ?: getKeySchema(channelBindings, protocol) ?: return null
        return schemaResolver.parseSchema(keySchema)
    }

    private fun getKeySchema(bindings: Map<String, Any>?, protocol: String): AsyncAPISchema? {
        if (bindings == null) return null

        val binding = bindings[protocol]
        // Accepts both the typed Kafka binding and a raw map. For a map, only a key entry that is
        // already an AsyncAPISchema is used, and anything else yields null.
        return when (binding) {
            is KafkaMessageBinding -> return binding.key
            is Map<*, *> -> {
                val map = binding as? Map<String, Any?> ?: return null
                map["key"] as? AsyncAPISchema
            }
            else -> null
        }
    }
}
