/*
 * Pairs a topic with a count, bound from JSON keys of the same names.
 */
package io.ralraro.async.mock.model

import com.fasterxml.jackson.annotation.JsonProperty

data class Expectation(
    @param:JsonProperty("topic") val topic: String,
    @param:JsonProperty("count") val count: Int,
)
