package io.ralraro.async.executor

import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.models.VerificationResult

/**
 * What a contract test needs from the broker side: send, await, count and expect messages.
 */
interface AsyncTestExecutor {
    fun start()

    fun stop(): VerificationResult

    fun getTopicMessageCount(topic: String): Int

    fun sendMessage(topic: String, operationType: OperationType, message: KafkaMessage): SendReceiveMessageResult

    fun awaitMessageOnTopic(topic: String, operation: OperationType, message: KafkaMessage): Pair<KafkaMessage, SendReceiveMessageResult>

    fun addExpectations(expectations: List<Expectation>)
}
