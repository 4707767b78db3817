/*
 * Helpers that turn values into JSON text and unwrap a JSON string that arrives quoted with
 * escaped newlines or quotes.
 */
package io.ralraro.async

import com.fasterxml.jackson.databind.ObjectMapper

fun Any.asString(): String {
    if (this is String) return this.removeUtfByteOrderMark()
    return ObjectMapper().writeValueAsString(this).orEmpty().removeUtfByteOrderMark()
}

fun String.removeUtfByteOrderMark(): String {
    // Trims first, so a byte order mark with whitespace in front of it is still stripped.
    return this.trim().removePrefix("\uFEFF")
}

fun String.shouldNormalizeJson(): Boolean {
    return this.startsWith("\"") && this.endsWith("\"") && (this.contains("\\n") || this.contains("\\\""))
}

fun String.normalizeEscapedJsonString(): String {
    if (!shouldNormalizeJson()) return this

    return this
        .replace("\\n", "\n")
        .replace("\\\"", "\"")
        .removeSurrounding("\"")
}
