/*
 * Holds the keys of settings looked up in environment variables or system properties, two fixed
 * text values, the platform line separator, and a helper that reads a setting as plain text.
 */
package io.ralraro.async.core.constants

import io.ralraro.core.utilities.Utilities

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"

const val AVAILABLE_SERVERS = "AVAILABLE_SERVERS"
const val AVAILABLE_PROTOCOLS = "AVAILABLE_PROTOCOLS"
const val MESSAGE_COUNT_REPORT = "Message Count Report"

const val SCHEMA_REGISTRY_URL = "SCHEMA_REGISTRY_URL"
const val SCHEMA_REGISTRY_KIND = "SCHEMA_REGISTRY_KIND"

const val EXAMPLES_DIR = "EXAMPLES_DIR"

const val GOOGLE_PUB_SUB_EMULATOR_HOST = "PUB_SUB_EMULATOR_HOST"
const val GOOGLE_PUB_SUB_SUBSCRIPTION_PREFIX = "ralraro-google-pub-sub-subscription"
const val GOOGLE_PUB_SUB_PROJECT_ID = "PUB_SUB_PROJECT_ID"

val newLine: String = System.lineSeparator()

/**
 * Passes the same key as both arguments and maps a null lookup to an empty string, so callers
 * never get null and must treat "" as unset.
 */
fun read(constant: String): String = Utilities.readEnvVarOrProperty(constant, constant) ?: ""
