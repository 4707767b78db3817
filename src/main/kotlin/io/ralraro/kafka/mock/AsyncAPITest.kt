/*
 * Generates one message value from the pattern and resolver, and passes it to the executor as a
 * message on the topic with null as its second field.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.Resolver
import io.ralraro.core.pattern.Pattern

class AsyncAPITest(val topic: String, private val pattern: Pattern, private val resolver: Resolver) {
    fun execute(kafkaTestExecutor: KafkaTestExecutor) {
        val messageValue: String = pattern.generate(resolver).toStringLiteral()

        kafkaTestExecutor.executeTest(KafkaMessage(topic, null, messageValue))
    }
}
