/*
 * Lists constraint keywords with the x-prefixed keys under which they appear as schema extensions.
 */
package io.ralraro.async.extensions

enum class SchemaExtension(val extensionKey: String) {
    MINIMUM("x-minimum"),
    MAXIMUM("x-maximum"),
    EXCLUSIVE_MINIMUM("x-exclusiveMinimum"),
    EXCLUSIVE_MAXIMUM("x-exclusiveMaximum"),
    MIN_LENGTH("x-minLength"),
    MAX_LENGTH("x-maxLength"),
    REGEX("x-regex");

}
