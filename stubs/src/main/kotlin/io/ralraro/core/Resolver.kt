// Stand-in for the maker's io.ralraro.core resolver library: named schema patterns, matching options and failure wording.
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern

/**
 * [newPatterns] holds the named schemas under keys like "(Name)"; [cycleMarkers] lists the named patterns being
 * expanded, so that self-referencing schemas stop instead of recursing forever.
 */
data class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val mockMode: Boolean = false,
    val isNegative: Boolean = false,
    val mismatchMessages: MismatchMessages = DefaultMismatchMessages,
    val findKeyErrorCheck: KeyErrorCheck = KeyErrorCheck(),
    val cycleMarkers: List<String> = emptyList(),
) {
    fun withUnexpectedKeyCheck(check: IgnoreUnexpectedKeys): Resolver =
        copy(findKeyErrorCheck = findKeyErrorCheck.withUnexpectedKeyCheck(check))

    /** Runs [toResult] unless [pattern] is a named pattern already being expanded, which is a cycle. */
    fun <T> withCyclePrevention(pattern: Pattern, toResult: (Resolver) -> T): T {
        if (pattern is DeferredPattern && pattern.pattern in cycleMarkers) throw PatternCycleException(pattern.pattern)
        return toResult(this)
    }

    internal fun expanding(name: String): Resolver = copy(cycleMarkers = cycleMarkers + name)
}

class PatternCycleException(name: String) : ContractException("Invalid pattern cycle through $name")

data class KeyErrorCheck(val ignoreUnexpectedKeys: Boolean = false) {
    fun withUnexpectedKeyCheck(check: IgnoreUnexpectedKeys): KeyErrorCheck = copy(ignoreUnexpectedKeys = true)
}

interface MismatchMessages {
    fun mismatchMessage(expected: String, actual: String): String
    fun unexpectedKey(keyLabel: String, keyName: String): String
    fun expectedKeyWasMissing(keyLabel: String, keyName: String): String
    fun patternMismatch(expected: String, actual: String): String = mismatchMessage(expected, actual)
    fun typeMismatch(expectedType: String, actualValue: String, actualType: String): String =
        mismatchMessage(expectedType, if (actualValue == actualType) actualValue else "$actualType $actualValue")
}

object DefaultMismatchMessages : MismatchMessages {
    override fun mismatchMessage(expected: String, actual: String) = "Expected $expected, actual was $actual"
    override fun unexpectedKey(keyLabel: String, keyName: String) = "${keyLabel.replaceFirstChar { it.uppercase() }} named \"$keyName\" was unexpected"
    override fun expectedKeyWasMissing(keyLabel: String, keyName: String) = "Expected $keyLabel named \"$keyName\" was missing"
}
