/*
 * Converts between header values and SQS String attributes using Jackson. On the way out,
 * non-String values are written as JSON text. On the way in, quoted JSON strings are unquoted back
 * to plain text. Other JSON, such as numbers or objects, comes back as its raw text and not as the
 * original type.
 */
package io.ralraro.async.messaging

import com.fasterxml.jackson.databind.ObjectMapper
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue

object SqsAttributeConverter {
    private val objectMapper = ObjectMapper()

    fun toMessageAttributeValue(value: Any): MessageAttributeValue {
        return MessageAttributeValue.builder()
            .dataType("String")
            .stringValue(serialize(value))
            .build()
    }

    fun fromMessageAttributeValue(value: MessageAttributeValue): Any {
        // A missing string value yields an empty string. Any data type starting with "String",
        // including one with a custom suffix, goes through unquote.
        val stringValue = value.stringValue() ?: return ""
        return if (value.dataType()?.startsWith("String") == true) {
            unquote(stringValue)
        } else {
            stringValue
        }
    }

    private fun serialize(value: Any): String {
        // Strings are sent as they are, without JSON quoting, while the list [1, 2] becomes the
        // text [1,2].
        return if (value is String) {
            value
        } else {
            objectMapper.writeValueAsString(value)
        }
    }

    /**
     * Text wrapped in double quotes is parsed as a JSON string, so "hi" with its quotes becomes
     * hi. If parsing fails, as with a lone quote character, the input is returned unchanged.
     */
    private fun unquote(value: String): String {
        return if (value.startsWith("\"") && value.endsWith("\"")) {
            runCatching {
                objectMapper.readValue(value, String::class.java)
            }.getOrDefault(value)
        } else {
            value
        }
    }
}
