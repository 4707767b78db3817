package io.ralraro.async.pattern2

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.resolvedHop
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

// A correlation-id path is a JSON pointer such as "/user/id" ("~1" stands for "/", "~0" for "~")
private fun segments(path: String): List<String> =
    path.split("/").filter { it.isNotEmpty() }.map { it.replace("~1", "/").replace("~0", "~") }

/**
 * Finds the pattern at a path; the entry is optional when any key on the way is optional.
 * A key the pattern does not declare stops the walk at the last pattern found.
 */
class PatternChecker {
    fun check(pattern: Pattern, path: String, resolver: Resolver): PatternEntry {
        return segments(path).fold(PatternEntry(pattern, "", false)) { entry, segment ->
            when (val current = resolvedHop(entry.pattern, resolver)) {
                is JSONObjectPattern -> {
                    val optional = current.pattern.containsKey("$segment?")
                    val child = current.pattern[segment] ?: current.pattern["$segment?"] ?: return entry
                    PatternEntry(child, "${entry.path}/$segment", entry.isOptional || optional)
                }
                is ListPattern -> PatternEntry(current.pattern, "${entry.path}/$segment", entry.isOptional)
                else -> return entry
            }
        }
    }
}

class ValueExtractor {
    fun extract(value: Value, path: String): Value =
        segments(path).fold(value) { current, segment ->
            when (current) {
                is JSONObjectValue -> current.jsonObject[segment]
                is JSONArrayValue -> segment.toIntOrNull()?.let { current.list.getOrNull(it) }
                else -> null
            } ?: throw ContractException("No value found at '$path' in ${value.displayableValue()}")
        }
}

/**
 * Returns a copy of the value with newValue set at the path; missing objects on the way are created.
 */
class ValueGenerator {
    fun generate(value: Value, path: String, newValue: Value): Value = set(value, segments(path), newValue)

    private fun set(value: Value?, segments: List<String>, newValue: Value): Value {
        if (segments.isEmpty()) return newValue
        val segment = segments.first()
        val rest = segments.drop(1)
        val index = segment.toIntOrNull()
        return if (value is JSONArrayValue && index != null && index in value.list.indices)
            JSONArrayValue(value.list.toMutableList().also { it[index] = set(it[index], rest, newValue) })
        else {
            val fields = (value as? JSONObjectValue)?.jsonObject.orEmpty()
            JSONObjectValue(fields + (segment to set(fields[segment], rest, newValue)))
        }
    }
}
