/*
 * Turns text into a value, choosing by its first character after trimming: a JSON object, a JSON
 * array, XML, or otherwise a scalar.
 */
package io.ralraro.async.core.message.value

import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.utilities.jsonStringToValueArray
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.toXMLNode

fun parseValue(value: String?): Value {
    return if (value == null) emptyString
    else value
        .trim()
        // drop a leading byte order mark
        .removePrefix("\ufeff")
        .let { text ->
            text.runCatching {
                when {
                    this.startsWith("{") -> JSONObjectValue(jsonStringToValueMap(this))
                    this.startsWith("[") -> JSONArrayValue(jsonStringToValueArray(this))
                    this.startsWith("<") -> this.toXMLNode()
                    else -> parsedScalarValue(this)
                }
            }.getOrElse {
                // If the chosen parser throws, the trimmed text is kept as a plain StringValue, so
                // bad input still yields a value; for example, " [1, 2] " is trimmed to "[1, 2]"
                // and parsed as an array.
                StringValue(text)
            }
        }
}
