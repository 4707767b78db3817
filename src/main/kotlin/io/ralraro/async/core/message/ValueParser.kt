/*
 * Converts raw message text into a typed Value by looking at its first character after trimming,
 * and never throws on bad input.
 */
package io.ralraro.async.core.message

import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.utilities.jsonStringToValueArray
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.toXMLNode

object ValueParser {

    /**
     * Parses text as a JSON object, JSON array, XML node or scalar value,
     * falling back to a plain string value when parsing fails.
     */
    @JvmStatic
    fun parse(input: String?): Value {
        return if (input == null) {
            emptyString
        } else {
            // Surrounding whitespace is trimmed first, and then one leading U+FEFF character is
            // removed.
            parseSafely(input.trim().removePrefix("\uFEFF"))
        }
    }

    private fun parseSafely(trimmed: String): Value {
        // Any exception from the chosen parser falls back to a StringValue of the trimmed text.
        // For example, "{bad" becomes a string value, while " [1,2]" becomes a JSONArrayValue.
        return runCatching {
            when {
                trimmed.startsWith("{") -> JSONObjectValue(jsonStringToValueMap(trimmed))
                trimmed.startsWith("[") -> JSONArrayValue(jsonStringToValueArray(trimmed))
                trimmed.startsWith("<") -> toXMLNode(trimmed)
                else -> parsedScalarValue(trimmed)
            }
        }.getOrElse { StringValue(trimmed) }
    }
}
