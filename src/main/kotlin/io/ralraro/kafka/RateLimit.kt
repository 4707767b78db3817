/*
 * Holds one constant: a message limit of ten.
 */
package io.ralraro.kafka

class RateLimit {

    companion object {
        const val MESSAGE_LIMIT = 10
    }
}
