// Stand-in for the maker's io.ralraro.test library: resolves directives in example payloads.
package io.ralraro.test

import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

object ExampleProcessor {
    /** Applies [fn] to every scalar inside [value], keeping objects and arrays in shape. */
    fun resolve(value: Value, fn: (Value) -> Value): Value = when (value) {
        is JSONObjectValue -> JSONObjectValue(value.jsonObject.mapValues { resolve(it.value, fn) })
        is JSONArrayValue -> JSONArrayValue(value.list.map { resolve(it, fn) })
        else -> fn(value)
    }

    /** Replaces each "$(NAME)" in a string with the system property or environment variable NAME, when set. */
    fun resolvedPayloadFunction(value: Value): Value {
        if (value !is StringValue) return value
        return StringValue(Regex("\\$\\(([A-Za-z0-9_.]+)\\)").replace(value.string) { match ->
            val name = match.groupValues[1]
            System.getProperty(name) ?: System.getenv(name) ?: match.value
        })
    }
}
