// Stand-in for the maker's io.ralraro.core.pattern library: parsing text into values (JSON through Jackson, scalars).
package io.ralraro.core.pattern

import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.emptyString
import io.ralraro.core.value.numberFrom
import io.ralraro.core.value.readJson

/** JSON object or array text to a value; throws [ContractException] for anything else. */
fun parsedJSON(content: String): Value = readJson(content).also {
    if (it !is JSONObjectValue && it !is JSONArrayValue) throw ContractException("Expected a JSON object or array, actual was \"$content\"")
}

@JvmName("parsedJSONExtension")
fun String.parsedJSON(): Value = parsedJSON(this)

fun parsedJSONObject(content: String): JSONObjectValue =
    parsedJSON(content) as? JSONObjectValue ?: throw ContractException("Expected a JSON object, actual was \"$content\"")

/** JSON where the text is a JSON object or array, otherwise a scalar. */
fun parsedValue(content: String?): Value {
    val trimmed = content?.trim() ?: return emptyString
    if (trimmed.startsWith("{") || trimmed.startsWith("[")) runCatching { parsedJSON(trimmed) }.getOrNull()?.let { return it }
    return parsedScalarValue(content)
}

/** A boolean or number from its text, otherwise the text as a string. */
fun parsedScalarValue(content: String?): Value {
    val trimmed = content?.trim() ?: return emptyString
    return when (trimmed) {
        "true" -> BooleanValue(true)
        "false" -> BooleanValue(false)
        else -> numberFrom(trimmed)?.let { NumberValue(it) } ?: StringValue(content)
    }
}
