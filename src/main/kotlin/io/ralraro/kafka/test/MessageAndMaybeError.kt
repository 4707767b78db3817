/*
 * Pairs a Kafka message with optional error text, built from an error record or a bare message
 * (null error).
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.KafkaMessage
import io.ralraro.kafka.mock.KafkaMessageError

data class MessageAndMaybeError(val message: KafkaMessage, val error: String?) {
    constructor(kafkaMessageError: KafkaMessageError) : this(kafkaMessageError.kafkaMessage, kafkaMessageError.errorMessage)
    constructor(kafkaMessage: KafkaMessage) : this(kafkaMessage, null)
}
