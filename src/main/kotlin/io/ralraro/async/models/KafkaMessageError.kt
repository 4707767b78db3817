/*
 * Pairs a Kafka message with an error message describing it.
 */
package io.ralraro.async.models

data class KafkaMessageError(val kafkaMessage: KafkaMessage, val errorMessage: String)
