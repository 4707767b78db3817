@file:JvmName("ConstantsKt")

package io.ralraro.async.core.constants

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"
const val AVAILABLE_SERVERS = "AVAILABLE_SERVERS"
const val AVAILABLE_PROTOCOLS = "AVAILABLE_PROTOCOLS"
const val GOOGLE_PUB_SUB_EMULATOR_HOST = "PUB_SUB_EMULATOR_HOST"
const val GOOGLE_PUB_SUB_SUBSCRIPTION_PREFIX = "ralraro-google-pub-sub-subscription"
const val GOOGLE_PUB_SUB_PROJECT_ID = "PUB_SUB_PROJECT_ID"
/**
 * This is the platform line separator, "\r\n" on Windows and "\n" elsewhere.
 */
val newLine: String = System.lineSeparator()
