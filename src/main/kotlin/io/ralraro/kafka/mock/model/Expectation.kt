/*
 * Holds a topic, an expected message count, and optional headers and body.
 */
package io.ralraro.kafka.mock.model

class Expectation(
    val topic: String, val count: Int, val headers: Map<String, String> = emptyMap(), val body: String? = null
)
