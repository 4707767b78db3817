/*
 * Holds either a parsed example or the error message produced while parsing it.
 */
package io.ralraro.async.example

internal data class LenientParseResult(
    val example: ExternalisedExample?,
    val errorMessage: String?
)
