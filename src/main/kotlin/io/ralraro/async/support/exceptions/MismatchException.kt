/*
 * An exception that holds a summary message and a list of single mismatch errors. printMismatches
 * writes these as a tagged header and then a list numbered from 1.
 */
package io.ralraro.async.support.exceptions

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine

class MismatchException(override val message: String, val mismatchErrors: List<String>) : Throwable() {
    fun printMismatches(executionMode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", executionMode)

        mismatchErrors.forEachIndexed { index, error ->
            consoleLog("${index + 1}. $error${newLine}")
        }
    }
}
