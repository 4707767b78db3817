/*
 * Pairs a topic name with an integer count.
 */
package io.ralraro.async.models

data class Expectation(val topic: String, val count: Int)
