/*
 * Pairs a KafkaMessage with an error description string.
 */
package io.ralraro.kafka.mock

data class KafkaMessageError(
    val kafkaMessage: KafkaMessage,
    val errorMessage: String
)
