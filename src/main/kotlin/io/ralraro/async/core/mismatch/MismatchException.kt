/*
 * Carries a summary message and a list of mismatch errors. It prints them to the console as a
 * tagged header followed by numbered lines. Because it extends Throwable directly, catch blocks
 * written for Exception do not catch it.
 */
package io.ralraro.async.core.mismatch

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag

/**
 * Exception thrown when a message does not match, carrying the individual mismatch errors.
 */
class MismatchException(
    override val message: String,
    private val errors: List<String>,
) : Throwable() {
    fun getErrors(): List<String> {
        return errors
    }

    fun printErrors(mode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", mode)
        // Numbering starts at 1, so the first error prints as "1. …".
        this.errors.forEachIndexed { index, error ->
            consoleLog("${index + 1}. $error$newLine")
        }
    }
}
