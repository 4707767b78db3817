/*
 * Reports a snapshot check's outcome and its error messages.
 */
package io.ralraro.async.mock.model

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class SnapshotVerificationResult(
    @JsonProperty("success") val success: Boolean,
    @JsonProperty("errors") val errors: List<String> = emptyList()
) {
    /**
     * Computed once at construction by comma-joining errors, and left out of JSON.
     */
    @JsonIgnore
    val errorMessage: String = errors.joinToString()
}
