package io.ralraro.async.core.message

import com.asyncapi.v3._0_0.model.channel.message.Message
import io.ralraro.core.value.Value

/**
 * Data class representing a named example of a message.
 * Holds the name of the example and its corresponding message value.
 */
data class MessageExample(
    val name: String,
    val value: AsyncMessage,
) {
    fun getValueMap(): Map<String, Any> = value.valueMap

    fun getValueNode(): Value = value.valueNode

    fun getValueString(): String = value.valueString

    companion object {
        fun fromMessage(message: Message): List<MessageExample> {
            // A message without examples yields an empty list; an unnamed example gets an empty
            // name.
            return (message.examples ?: emptyList()).map { example ->
                MessageExample(
                    example.name ?: "",
                    AsyncMessage.fromExample(example),
                )
            }
        }

        /**
         * Same mapping for AsyncAPI 2.6 messages, so callers get one example type for either spec
         * version.
         */
        fun fromMessage(message: com.asyncapi.v2._6_0.model.channel.message.Message): List<MessageExample> {
            return (message.examples ?: emptyList()).map { example ->
                MessageExample(
                    example.name ?: "",
                    AsyncMessage.fromExample(example),
                )
            }
        }
    }
}
