package io.ralraro.kafka.mock

/**
 * Runs one generated test by handling its message; KafkaClient sends it to the broker.
 */
interface KafkaTestExecutor {
    fun executeTest(kafkaMessage: KafkaMessage)
}
