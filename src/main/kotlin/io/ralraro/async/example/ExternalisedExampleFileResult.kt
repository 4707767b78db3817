/*
 * The outcome of leniently parsing one example file: the parsed example or its error, plus a
 * summary of its topics.
 */
package io.ralraro.async.example

import java.io.File

data class ExternalisedExampleFileResult(
    val file: File,
    val example: ExternalisedExample?,
    val name: String,
    val operations: List<ExternalisedExampleOperation>,
    val parseError: String? = null
)
