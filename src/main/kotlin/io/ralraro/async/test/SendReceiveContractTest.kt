/*
 * Runs one send-then-receive contract check: it publishes a single message, then waits
 * concurrently on each expected reply topic and reports the outcome as a ContractTestResult with
 * request and reply breakdowns and elapsed time. Execute registers per-topic expectations,
 * snapshots topic counts, sends, and then takes one of three branches: send failure, negative
 * scenario or positive scenario. A negative scenario is judged by how many messages arrived after
 * the send, and a positive one by whether every awaited reply succeeded. The helper builders
 * attach error text to copies of the breakdown entries.
 */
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
import io.ralraro.kafka.test.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SendReceiveContractTest(
    val specificationName: String,
    val exampleName: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>,
    val store: Store? = null,
    val isPartial: Boolean = false,
) : AsyncContractTest {

    /**
     * Recomputed on each access; for example, exampleName "ex", send topic "orders" and replies on
     * "a" and "b" give "ex: SEND | orders, RECEIVE | a, b".
     */
    override val testName: String
        get() {
            val receiveChannelNames = receiveMessages.joinToString(", ") { it.topic }
            return "$exampleName: SEND | ${sendMessage.topic}, RECEIVE | $receiveChannelNames"
        }

    /**
     * Chosen purely by substring, so an example named "order-ve-check" expects zero replies per
     * topic, while any name without it expects one.
     */
    private fun isNegativeScenario() = exampleName.contains("-ve")

    override fun execute(testExecutor: AsyncTestExecutor): ContractTestResult  {
        val startTime = System.currentTimeMillis()
        val request = MessageBreakdown.from(sendMessage)
        val replies = receiveMessages.map(MessageBreakdown::from)

        val contractTestBreakdown = ContractTestBreakdown(specificationName, testName, request, replies)

        // Each reply topic gets one expectation, registered before the send, with count 0 for
        // negative scenarios and 1 otherwise.
        testExecutor.addExpectations(receiveMessages.map {
            Expectation(topic = it.topic, count = if(isNegativeScenario()) 0 else 1) })
        // Topic counts are kept across tests, so only messages received after this send count here.
        val countsBeforeSend = receiveMessages.associate { it.topic to testExecutor.getTopicMessageCount(it.topic) }
        val sendResult = testExecutor.sendMessage(sendMessage.topic, OperationType.PUBLISH, sendMessage)

        // No receive wait happens after a failed send, and every reply is reported as skipped
        // instead.
        if(!sendResult.success) {
            return buildSendFailureResult(contractTestBreakdown, sendResult.message, startTime)
        }

        lateinit var receiveResults: List<Pair<KafkaMessage, SendReceiveMessageResult>>
        // Blocks the calling thread until the wait on every reply topic has finished; the results
        // keep the order of receiveMessages.
        runBlocking { receiveResults = awaitMessagesInParallel(receiveMessages, testExecutor) }

        if(isNegativeScenario()) {
            // Only the increase since the snapshot counts; with counts {A:3, B:5} before and {A:3,
            // B:6} now, the sum is 1 and the test fails.
            val receivedMessageCount = receiveMessages.sumOf { testExecutor.getTopicMessageCount(it.topic) - countsBeforeSend.getValue(it.topic) }
            if(receivedMessageCount > 0) return buildUnexpectedReceiveResult(contractTestBreakdown, testExecutor, startTime, receiveResults, countsBeforeSend)
            consoleLogWithTag("No messages were received on subscribe topics as expected.")
            return ContractTestResult(specificationName, true, contractTestBreakdown, Duration(startTime, System.currentTimeMillis()))
        }

        // A single failed wait fails the whole test; the replies are rebuilt so that failing
        // entries carry the executor's message.
        if(receiveResults.any { !it.second.success }) {
            val replyBreakdowns = toMessageBreakdowns(receiveResults)
            return ContractTestResult(specificationName, false, contractTestBreakdown.copy(replies = replyBreakdowns), Duration(startTime, System.currentTimeMillis()))
        }

        return ContractTestResult(specificationName, true, contractTestBreakdown, Duration(startTime, System.currentTimeMillis()))
    }

    private fun buildUnexpectedReceiveResult(
        contractTestBreakdown: ContractTestBreakdown,
        testExecutor: AsyncTestExecutor,
        startTime: Long,
        receiveResults: List<Pair<KafkaMessage, SendReceiveMessageResult>>,
        countsBeforeSend: Map<String, Int>
    ): ContractTestResult {
        // Only topics whose count rose get the zero-expected error; in the example above B's entry
        // gets "received 1 messages" while A keeps any error from its wait.
        val replyBreakdowns = toMessageBreakdowns(receiveResults).map { messageBreakDown ->
            val receivedMessageCount = testExecutor.getTopicMessageCount(messageBreakDown.topic) - countsBeforeSend.getValue(messageBreakDown.topic)
            if(receivedMessageCount > 0) {
                val errorMessage = "Topic ${messageBreakDown.topic} was expected to receive 0 messages but it received $receivedMessageCount messages instead."
                messageBreakDown.copy(errorMessage = errorMessage)
            } else {
                messageBreakDown
            }
        }
        return ContractTestResult(specificationName, false, contractTestBreakdown.copy(replies = replyBreakdowns), Duration(startTime, System.currentTimeMillis()))
    }

    private fun buildSendFailureResult(
        contractTestBreakdown: ContractTestBreakdown,
        errorMessage: String,
        startTime: Long
    ): ContractTestResult {
        // Request and replies are nullable here, and a null stays null; every reply that is
        // present is flagged isSkipped with an explanation.
        val requestBreakDown = contractTestBreakdown.request?.copy(errorMessage = "Failed to send message on topic: ${sendMessage.topic} due to the following error:$newLine${errorMessage}$newLine")
        val replyBreakdowns = contractTestBreakdown.replies?.map {
            it.copy(errorMessage = "Skipped the reply message validation on topic ${it.topic} since the request message was not sent", isSkipped = true)
        }
        return ContractTestResult(specificationName, false, contractTestBreakdown.copy(request = requestBreakDown, replies = replyBreakdowns), Duration(startTime, System.currentTimeMillis()))
    }

    /**
     * Each pair keeps the original message, so its breakdown is rebuilt from it, with the wait's
     * message as error text only when that wait failed.
     */
    private fun toMessageBreakdowns(receiveResults: List<Pair<KafkaMessage, SendReceiveMessageResult>>) =
        receiveResults.map { (message, result) ->
            if (!result.success)
                MessageBreakdown.from(message).copy(errorMessage = result.message)
            else
                MessageBreakdown.from(message)
        }

    private suspend fun awaitMessagesInParallel(
        receiveMessages: List<KafkaMessage>,
        testExecutor: AsyncTestExecutor
    ): List<Pair<KafkaMessage, SendReceiveMessageResult>> {
        // Each reply topic waits in its own child coroutine on the IO dispatcher, so the waits
        // overlap instead of running one after another.
        val deferredResults = withContext(Dispatchers.IO) {
            async {
                receiveMessages.map { message ->
                    async {
                        testExecutor.awaitMessageOnTopic(
                            topic = message.topic,
                            operation = OperationType.SUBSCRIBE,
                            message = message
                        )
                    }
                }.awaitAll()
            }
        }
        // withContext returns only after its child coroutines finish, so this Deferred has already
        // completed and await just yields the collected list.
        return deferredResults.await()
    }
}
