/*
 * Carries a failure message with its mismatches and logs them: the message once under the mode's
 * tag, then each mismatch numbered from 1.
 */
package io.ralraro.async.core.internal.exception

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine

class MismatchException(override val message: String, val mismatches: List<String>): Throwable() {
    fun logMismatches(mode: ExecutionMode) {
        consoleLogWithTag("$message The mismatch errors are as follows:$newLine", mode)
        mismatches.forEachIndexed { index, mismatch ->
            consoleLog("${index + 1}. $mismatch$newLine")
        }
    }
}
