package io.ralraro.async.test

import io.ralraro.async.executor.AsyncTestExecutor
import io.ralraro.async.models.ContractTestBreakdown
import io.ralraro.async.models.ContractTestResult
import io.ralraro.async.models.Duration
import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageBreakdown
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.utils.consoleLogWithTag
import io.ralraro.async.utils.newLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * One contract test: publishes one message, then checks each receive topic. Every returned result
 * carries the full breakdown, with request and replies in receiveMessages order.
 */
class SendReceiveContractTest(val specificationName: String, val exampleName: String, val sendMessage: KafkaMessage, val receiveMessages: List<KafkaMessage>): AsyncContractTest() {
    override val testName: String
        get() {
            val sendChannelName = sendMessage.topic
            val receiveChannelNames = receiveMessages.joinToString(", ") { it.topic }
            return "$exampleName: SEND | $sendChannelName, RECEIVE | $receiveChannelNames"
        }

    // Examples whose name contains "-ve" expect no messages on the receive topics
    private val isNegativeScenario: Boolean
        get() = exampleName.contains("-ve")

    override fun execute(testExecutor: AsyncTestExecutor): ContractTestResult {
        val startTime = System.currentTimeMillis()

        val contractTestBreakdown = ContractTestBreakdown(specificationName, testName, MessageBreakdown.from(sendMessage), receiveMessages.map { MessageBreakdown.from(it) })

        // Negative examples expect 0 messages per receive topic, others exactly 1. Expectations
        // are registered before the send so they are in place when replies arrive.
        val receiveExpectations = receiveMessages.map { Expectation(it.topic, if (isNegativeScenario) 0 else 1) }
        testExecutor.addExpectations(receiveExpectations)

        val result = testExecutor.sendMessage(sendMessage.topic, OperationType.PUBLISH, sendMessage)
        // If the send fails, no topic is awaited and every reply is reported as skipped.
        if (!result.success) {
            return getContractTestBreakdownForSendMessageFailure(contractTestBreakdown, result.message, startTime)
        }
        // Blocks the calling thread until every receive topic has been awaited.
        val receivedResults = runBlocking { awaitMessagesInParallel(receiveMessages, testExecutor) }

        if (isNegativeScenario) {
            // A negative example fails if any receive topic got any message, for example counts 0
            // and 2 give a total of 2.
            val totalSubscribeTopicMessageCount = receiveMessages.sumOf { testExecutor.getTopicMessageCount(it.topic) }
            if (totalSubscribeTopicMessageCount > 0) {
                return getContractTestBreakdownForNegativeScenarioFailure(contractTestBreakdown, testExecutor, startTime, receivedResults)
            }
            consoleLogWithTag("No messages were received on subscribe topics as expected.")
            return ContractTestResult(specificationName, true, contractTestBreakdown, Duration(startTime, System.currentTimeMillis()))
        }

        // One failed reply fails the whole test, but all replies are still reported.
        val hasAnyFailure = receivedResults.any { !it.second.success }
        if (hasAnyFailure) {
            val testBreakdownReplies = getTestBreakdownRepliesBasedOn(receivedResults)
            return ContractTestResult(specificationName, false, contractTestBreakdown.copy(replies = testBreakdownReplies), Duration(startTime, System.currentTimeMillis()))
        }

        return ContractTestResult(specificationName, true, contractTestBreakdown, Duration(startTime, System.currentTimeMillis()))
    }

    private fun getContractTestBreakdownForNegativeScenarioFailure(contractTestBreakdown: ContractTestBreakdown, testExecutor: AsyncTestExecutor, startTime: Long, receivedResults: List<Pair<KafkaMessage, SendReceiveMessageResult>>): ContractTestResult {
        // Only topics that actually received messages get the count message; the others keep their
        // awaited result text.
        val negativeTestBreakdownReplies = getTestBreakdownRepliesBasedOn(receivedResults).map {
            val receivedMessageCountForTopic = testExecutor.getTopicMessageCount(it.topic)
            if (receivedMessageCountForTopic > 0) it.copy(message = "Topic ${it.topic} was expected to receive 0 messages but it received $receivedMessageCountForTopic messages instead.") else it
        }
        return ContractTestResult(specificationName, false, contractTestBreakdown.copy(replies = negativeTestBreakdownReplies), Duration(startTime, System.currentTimeMillis()))

    }

    /**
     * Puts the send error on the request. If replies is null it stays null.
     */
    private fun getContractTestBreakdownForSendMessageFailure(contractTestBreakdown: ContractTestBreakdown, errorMessage: String, startTime: Long) =
        ContractTestResult(specificationName, false, contractTestBreakdown.copy(request = contractTestBreakdown.request?.copy(message = "Failed to send message on topic: ${sendMessage.topic} due to the following error:${newLine}$errorMessage$newLine"), replies = contractTestBreakdown.replies?.map { it.copy( message = "Skipped the reply message validation on topic ${it.topic} since the request message was not sent", skipped = true) }), Duration(startTime, System.currentTimeMillis()))

    /**
     * Same order as receivedResults; only failed results replace the message text.
     */
    private fun getTestBreakdownRepliesBasedOn(receivedResults: List<Pair<KafkaMessage, SendReceiveMessageResult>>) = receivedResults.map { (message, result) ->
        if (!result.success)
            MessageBreakdown.from(message).copy(message = result.message)
        else
            MessageBreakdown.from(message)
    }

    private suspend fun awaitMessagesInParallel(receiveMessages: List<KafkaMessage>, testExecutor: AsyncTestExecutor): List<Pair<KafkaMessage, SendReceiveMessageResult>> {
        val deferredResults = withContext(Dispatchers.IO) {
            async {
                // The list keeps the order of receiveMessages, so results line up with the
                // expected replies.
                receiveMessages.map { message ->
                    async {
                        testExecutor.awaitMessageOnTopic(message.topic, OperationType.SUBSCRIBE, message)
                    }.await()
                }
            }
        }
        return deferredResults.await()
    }
}
