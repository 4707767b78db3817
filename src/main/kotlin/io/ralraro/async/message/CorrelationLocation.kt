/*
 * Names the two places in a message where a correlation id can live, each marked by its own prefix
 * string.
 */
package io.ralraro.async.message

enum class CorrelationLocation(val prefix: String) {
    HEADER("\$message.header#"),
    PAYLOAD("\$message.payload#");

    companion object {
        /**
         * HEADER is tested before PAYLOAD; a string starting with neither prefix throws
         * IllegalArgumentException.
         */
        fun parse(value: String): CorrelationLocation {
            return when {
                value.startsWith(HEADER.prefix) -> HEADER
                value.startsWith(PAYLOAD.prefix) -> PAYLOAD
                else -> throw IllegalArgumentException("Invalid correlation location: $value")
            }
        }
    }
}
