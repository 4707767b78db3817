/*
 * Pairs a success flag with a list of error strings, empty by default.
 */
package io.ralraro.kafka.mock.model

class VerificationResult(val success: Boolean, val errors: List<String> = emptyList())
