/*
 * A sent Kafka message with its error text, null meaning none.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.KafkaMessage

data class MessageSent(val message: KafkaMessage, val errorMessage: String?)
