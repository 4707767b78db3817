/*
 * Pairs an example name with its MessageValue and exposes the headers, payload, text and topic
 * through getters that read that content. The companion builds examples from AsyncAPI v3 and v2
 * messages. A message with no examples gives an empty list, and a missing name becomes an empty
 * string.
 */
package io.ralraro.async.message

import com.asyncapi.v3._0_0.model.channel.message.Message
import io.ralraro.async.asString
import io.ralraro.core.value.Value
import com.asyncapi.v2._6_0.model.channel.message.Message as AsyncApiV2Message

data class NamedMessageExample(
    val name: String,
    val content: MessageValue,
) {
    val headersMap: Map<String, Any?>
        get() = content.headers

    /**
     * The headers map is turned to a string and parsed on every access, and contentValue does the
     * same with the payload text; no result is cached.
     */
    val headersAsValue: Value
        get() = parseValue(content.headers.asString())

    val payloadValue: Value
        get() = content.payload

    val contentText: String
        get() = content.payloadAsString()

    val contentValue: Value
        get() = parseValue(contentText)

    val topic: String
        get() = content.topic

    override fun toString(): String = "MessageExample(name=$name, value=$content)"

    companion object {
        fun parseExamplesV3(message: Message): List<NamedMessageExample> {
            return message.examples.orEmpty().map { example ->
                NamedMessageExample(
                    name = example.name.orEmpty(),
                    content = MessageValue.fromAsyncApiV3Example(example),
                )
            }
        }

        fun parseExamplesV2(message: AsyncApiV2Message): List<NamedMessageExample> {
            return message.examples.orEmpty().map { example ->
                NamedMessageExample(
                    name = example.name.orEmpty(),
                    content = MessageValue.fromAsyncApiV2Example(example),
                )
            }
        }
    }
}
