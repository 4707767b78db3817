package io.ralraro.async.core.message.value

import com.asyncapi.v3._0_0.model.channel.message.Message

/**
 * Holds a named message example and builds the examples from AsyncAPI v3 or v2.6 message models. A
 * missing name or header map becomes empty. A missing payload becomes an empty map for v3 but an
 * empty string for v2. Accessors give the payload as text, the raw payload or the headers.
 */
data class MessageExample(val name: String, val value: MessageValue) {
    companion object Factory {

        fun fromV3Message(message: Message): List<MessageExample> {
            return (message.examples ?: emptyList()).map {
                MessageExample(
                    name = it.name ?: "",
                    value = MessageValue(headers = it.headers ?: emptyMap(), payload = it.payload ?: emptyMap<String, Any>())
                )
            }
        }

        fun fromV2Message(message: com.asyncapi.v2._6_0.model.channel.message.Message): List<MessageExample> {
            return (message.examples ?: emptyList()).map {
                MessageExample(
                    name = it.name ?: "",
                    value = MessageValue(headers = it.headers ?: emptyMap(), payload = it.payload ?: "")
                )
            }
        }

    }

    fun displayValue(): String {
        return value.payloadAsString()
    }

    fun rawValue(): Any {
        return value.payload
    }

    fun asMap(): Map<String, Any> = value.headers

}
