/*
 * Holds the names of environment variables or system properties that configure async behaviour,
 * along with read, which looks one of them up by name.
 */
package io.ralraro.async.constants

const val RALRARO_KAFKA_EXTENDED_SCHEMA = "RALRARO_KAFKA_EXTENDED_SCHEMA"
const val RALRARO_ASYNC_REPLY_TIMEOUT = "RALRARO_ASYNC_REPLY_TIMEOUT"
const val RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY = "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY"
const val MESSAGE_COUNT_REPORT = "Message Count Report"
const val RALRARO_KAFKA_EXAMPLES_DIRS = "RALRARO_KAFKA_EXAMPLES_DIR"
const val RALRARO_OVERLAY_FILE = "RALRARO_OVERLAY_FILE"
const val RALRARO_KAFKA_SEEK_TO_BEGINNING = "RALRARO_KAFKA_SEEK_TO_BEGINNING"

val newLine: String = System.lineSeparator()
/**
 * Checks the environment variable first, then the system property with the same name. If neither
 * is set, it returns an empty string, never null.
 */
fun read(constant: String): String {
    return lookupEnvOrProperty(constant, constant) ?: ""
}

private fun lookupEnvOrProperty(envName: String, propertyName: String): String? {
    return System.getenv(envName)
        ?: System.getProperty(propertyName)
}

const val GOOGLE_PUB_SUB_EMULATOR_HOST = "PUB_SUB_EMULATOR_HOST"
const val GOOGLE_PUB_SUB_SUBSCRIPTION_PREFIX = "ralraro-google-pub-sub-subscription"
const val GOOGLE_PUB_SUB_PROJECT_ID = "PUB_SUB_PROJECT_ID"
const val HOST_CONNECTION_STRING = "HOST_CONNECTION_STRING"
