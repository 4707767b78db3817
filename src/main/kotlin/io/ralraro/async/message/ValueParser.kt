/*
 * Turns raw text into a Value by its first character after trimming: "{" gives a JSON object, "["
 * an array, "<" an XML node, and anything else a parsed scalar. Null input gives emptyString.
 */
@file:JvmName("ValueParser")

package io.ralraro.async.message

import io.ralraro.core.pattern.parsedScalarValue
import io.ralraro.core.utilities.jsonStringToValueArray
import io.ralraro.core.utilities.jsonStringToValueMap
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.toXMLNode

fun parseValue(text: String?): Value {
    if(text == null) return emptyString

    // A leading byte-order mark is removed. If parsing throws, the trimmed text is kept as a
    // StringValue, so "{bad" becomes a plain string.
    val trimmed = text.trim().removePrefix("\ufeff")

    return runCatching {
        when {
            trimmed.startsWith("{") -> JSONObjectValue(jsonStringToValueMap(trimmed))
            trimmed.startsWith("[") -> JSONArrayValue(jsonStringToValueArray(trimmed))
            trimmed.startsWith("<") -> toXMLNode(trimmed)
            else -> parsedScalarValue(trimmed)
        }
    }.getOrElse {
        StringValue(trimmed)
    }
}
