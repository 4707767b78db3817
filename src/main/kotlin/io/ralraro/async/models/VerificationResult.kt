/*
 * Carries a verification outcome, with errors defaulting to an empty list and the payload
 * defaulting to a dash.
 */
package io.ralraro.async.models

/**
 * Not a data class, so two instances are equal only if they are the same object.
 */
class VerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList(),
    val messagePayload: String = "-"
)
