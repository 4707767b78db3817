package io.ralraro.async.example

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWarningWithTag

/**
 * Logs only when condition is false; a true condition does nothing.
 */
internal fun warnUnless(tag: String, mode: ExecutionMode, condition: Boolean) {
    if (!condition) consoleLogWarningWithTag(tag, mode)
}
