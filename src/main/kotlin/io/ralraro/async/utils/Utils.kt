/*
 * Shared constants and console helpers: messages are prefixed with the Ralraro tag and sent to the
 * core logger or standard error, and a test's log output is bracketed by start and end markers.
 */
package io.ralraro.async.utils

import io.ralraro.core.log.logger

const val EXAMPLES_DIR = "EXAMPLES_DIR"
const val CONSUMER_GROUP_ID = "CONSUMER_GROUP_ID"
const val RALRARO_TAG = "[Ralraro]"
const val POSITIVE_RESILIENCY_TEST_ID = "+ve"
const val NEGATIVE_RESILIENCY_TEST_ID = "-ve"

fun consoleLogWithTag(message: Any? = "") {
    logger.log("$RALRARO_TAG $message")
}

fun consoleErrPrintlnWithTag(message: Any? = ""){
    System.err.println("$RALRARO_TAG $message")
}

fun consoleLogStartOfTheTest(testName: String) {
    logger.log("\nStarting test >> $testName\n")
}

fun consoleLogEndOfTheTest() {
    logger.log("<< Test finished\n")
}

val newLine: String = System.lineSeparator()

/**
 * Catches only Exception, so Errors still propagate, and a block that returns null looks the same
 * as one that threw.
 */
inline fun <T> tryOrNull(block: () -> T): T? {
    return try {
        block()
    } catch (e: Exception) {
        null
    }
}
