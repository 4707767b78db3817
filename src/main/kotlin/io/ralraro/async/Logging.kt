/*
 * Thin wrappers put an execution mode's tag in front of messages before passing them to the shared
 * logger. The String extensions add or strip that same tag-and-space prefix.
 */
package io.ralraro.async

import io.ralraro.core.log.logger

fun consoleLogWithTag(message: String, executionMode: ExecutionMode = ExecutionMode.NONE) {
    logger.log("${executionMode.tag()} $message")
}

fun consoleLogWarningWithTag(message: String, executionMode: ExecutionMode = ExecutionMode.NONE) {
    logger.log("${executionMode.tag()} WARNING: $message")
}

fun consoleLog(message: String) {
    logger.log(message)
}

fun debugLogWithTag(message: String, executionMode: ExecutionMode = ExecutionMode.NONE) {
    logger.debug("[DEBUG] ${executionMode.tag()} $message")
}

fun String.withTag(executionMode: ExecutionMode): String {
    return "${executionMode.tag()} $this"
}

/**
 * Removes every occurrence of the tag followed by a space, not just a leading one.
 */
fun String.withoutTag(executionMode: ExecutionMode): String {
    return this.replace("${executionMode.tag()} ", "")
}
