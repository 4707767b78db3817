/*
 * Wraps named message examples taken from parsed AsyncAPI message models, for both the v3 and v2.6
 * model classes, as MessageValue objects. Accessors expose an example's headers as they are stored
 * and its payload as text or as a parsed Value.
 */
package io.ralraro.async.core.message

import com.asyncapi.v3._0_0.model.channel.message.Message
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.core.value.Value

/**
 * Data class representing a named example of a message.
 * Holds the name of the example and its corresponding message value.
 */
data class MessageExample(
    val name: String,
    val value: MessageValue,
) {
    fun getValueMap(): Map<String, Any> = value.headers

    /**
     * Turns the payload into text and re-parses it with ValueParser, so a malformed payload comes
     * back as a plain string value rather than an error.
     */
    fun getValueNode(): Value = ValueParser.parse(value.payloadAsString())

    fun getValueString(): String = value.payloadAsString()

    companion object {
        fun fromMessage(message: Message): List<MessageExample> {
            // A message without examples yields an empty list, and an example without a name gets
            // "" as its name.
            return (message.examples ?: emptyList()).map { example ->
                MessageExample(
                    example.name ?: "",
                    MessageValue(example.headers ?: emptyMap(), example.payload ?: emptyMap<String, Any>()),
                )
            }
        }

        fun fromMessage(message: com.asyncapi.v2._6_0.model.channel.message.Message): List<MessageExample> {
            // Unlike the v3 overload, a missing payload here defaults to "" instead of an empty
            // map.
            return (message.examples ?: emptyList()).map { example ->
                MessageExample(
                    example.name ?: "",
                    MessageValue(example.headers ?: emptyMap(), example.payload ?: ""),
                )
            }
        }
    }
}
