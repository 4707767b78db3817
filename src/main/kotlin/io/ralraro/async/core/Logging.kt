/*
 * Writes messages to the shared logger, optionally prefixed by the tag of an execution mode; debug
 * output also gets a [DEBUG] marker.
 */
package io.ralraro.async.core

import io.ralraro.core.log.logger

fun consoleLogWithTag(message: String, mode: ExecutionMode = ExecutionMode.NONE) {
    logger.log("${mode.tag()} $message")
}

fun consoleLog(message: String) {
    logger.log(message)
}

fun debugLogWithTag(message: String, mode: ExecutionMode = ExecutionMode.NONE) {
    logger.debug("[DEBUG] ${mode.tag()} $message")
}

fun String.withTag(mode: ExecutionMode): String = "${mode.tag()} $this"
