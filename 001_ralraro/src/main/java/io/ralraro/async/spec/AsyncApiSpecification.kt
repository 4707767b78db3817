package io.ralraro.async.spec

const val EXTENDED_SCHEMA: String = "EXTENDED_SCHEMA"

/**
 * Removes a single trailing "?" only, e.g. "id?" becomes "id" and "id??" becomes "id?".
 */
fun withoutOptionality(key: String): String {
    return key.removeSuffix("?")
}
