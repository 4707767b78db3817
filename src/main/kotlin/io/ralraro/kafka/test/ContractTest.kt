/*
 * Runs one request/reply contract check against a KafkaMock. It sends an example message carrying
 * a fresh correlation id on the request topic, registers expectations for the request, reply and
 * optional event topic, waits for the messages, and turns the verification errors and captured
 * messages into a TestResult. The Store carries data between tests: the reply's data is extracted
 * into it, and its data is substituted into request examples. When the previous result failed, a
 * test is skipped unless testName for it starts with "create".
 */
package io.ralraro.kafka.test

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.core.Result
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.mock.TriggerResult
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.test.config.Workflow
import kotlin.math.pow
import kotlin.random.Random

class ContractTest(private val kafkaMock: KafkaMock, val requestTopic: String, private val replyTopic: String, private val correlationHeaderName: String, private val example: String, private val workflow: Workflow) {
    fun execute(waitMessageTimeout: Int, store: Store, lastTestResult: TestResult?): TestResult {
        if (isNotCreationTest() && (lastTestResult != null && !lastTestResult.success()))
            return TestSkippedResult(requestTopic, replyTopic, Result.Failure("${lastTestResult.testName()} failed, hence skipping this test"))

        val startTime = System.currentTimeMillis()
        val messageCount = 1
        val correlationId = generateCorrelationId()
        val headers = mapOf(correlationHeaderName to "$correlationId")

        // Cleared before triggering so that state left by an earlier test cannot affect this run's
        // verification.
        kafkaMock.clearState()

        val triggerResult = triggerMessageOnRequestTopic(kafkaMock, store, correlationId)

        setExpectations(kafkaMock, headers)

        // Both waits filter by the correlation header; the event-topic wait passes no headers, and
        // neither does its expectation.
        kafkaMock.awaitMessages(requestTopic, messageCount, timeout = waitMessageTimeout, headers)

        kafkaMock.awaitMessages(replyTopic, messageCount, timeout = waitMessageTimeout, headers)

        val eventTopic = workflow.events[replyTopic]

        if(eventTopic != null)
            kafkaMock.awaitMessages(eventTopic, messageCount, timeout = waitMessageTimeout)

        // The last valid reply, if any, feeds the Store so that later tests can reuse its data.
        kafkaMock.validMessages.lastOrNull { it.topic == replyTopic }?.let { message ->
            store.extractDataFrom(replyTopic, message.value)
        }

        val result = kafkaMock.verifyExpectations(false)

        val resultErrors =
            if (eventTopic == null)
                // Without an event topic, errors mentioning .notificationEvent are dropped from
                // the result.
                result.errors.filterNot { it.contains(".notificationEvent") }
            else
                result.errors

        val messages = getMessages(kafkaMock)
        val messageSentOnRequestTopic = getMessageSentOnTopic(requestTopic, messages, resultErrors)
        val messageSentOnReplyTopic = getMessageSentOnTopic(replyTopic, messages, resultErrors)

        val requestTopicResult = RequestMessageInfo(requestTopic, triggerResult, messageSentOnRequestTopic)

        val replyTopicResult =
            if(messageSentOnReplyTopic != null)
                MessageInfo(replyTopic, messageSentOnReplyTopic, false)
            else
                MessageInfo(replyTopic, null, false)

        val notificationTopicResult =
            if (eventTopic != null) {
                val (eventTopic, message) = getMessageSent(eventTopic, messages)
                MessageInfo(eventTopic, message?.let { MessageSent(it.message, it.error) }, false)
            }
            else
                null

        val endTime = System.currentTimeMillis()

        return TestExecutionResult(requestTopic, replyTopic, resultErrors, TestReportBreakdown(requestTopicResult, replyTopicResult, notificationTopicResult), Duration(startTime, endTime))
    }

    private fun getMessageSentOnTopic(topic: String, messages: List<MessageAndMaybeError>, resultErrors: List<String>): MessageSent? {
        val (_, message) = getMessageSent(topic, messages)

        message ?: return null

        // A message's own error wins; otherwise every verification error whose text contains the
        // topic name is joined, and an empty join yields null.
        val error = message.error ?: resultErrors.filter { message.message.topic in it }.joinToString("\n").trim().takeIf { it.isNotEmpty() }

        return MessageSent(message.message, error)
    }

    private fun setCorrelationId(example: String, correlationId: Int): String {
        val objectMapper = ObjectMapper().registerKotlinModule()

        val rootNode: ObjectNode = objectMapper.readTree(example) as ObjectNode

        val headersNode = rootNode.path("headers") as ObjectNode

        headersNode.put(correlationHeaderName, correlationId)

        return objectMapper.writeValueAsString(rootNode)
    }

    private fun isNotCreationTest() = !testName(this).startsWith("create")

    /**
     * findLast on the offset-sorted list picks the latest message on the topic.
     */
    private fun getMessageSent(topic: String, sortedMessages: List<MessageAndMaybeError>): Pair<String, MessageAndMaybeError?> {
        return Pair(topic, sortedMessages.findLast { it.message.topic == topic })
    }

    private fun generateCorrelationId(numberLength: Int = 7): Int {
        require(numberLength >= 1) { "Number length must be at least 1" }
        // Example: a length of 7 gives bounds 1000000 and 9999999, so the id has exactly seven
        // digits.
        val lowerBound = 10.0.pow(numberLength - 1).toInt()
        val upperBound = 10.0.pow(numberLength).toInt() - 1
        return Random.nextInt(lowerBound, upperBound + 1)
    }

    private fun triggerMessageOnRequestTopic(
        kafkaMock: KafkaMock,
        store: Store,
        correlationId: Int
    ): TriggerResult {
        // With an empty example nothing is sent, but the request topic is still awaited and
        // verified afterwards.
        if(example.isEmpty()) return TriggerResult(emptyList())

        // Precondition: the example must be a JSON object with a "headers" object, or the
        // ObjectNode casts throw. The id is set before Store substitution.
        val exampleWithCorrelationId = setCorrelationId(example, correlationId)
        val updatedExample = store.updateWithDataFromStore(requestTopic, exampleWithCorrelationId)
        return kafkaMock.trigger(requestTopic, messages = listOf(updatedExample))
    }

    private fun setExpectations(kafkaMock: KafkaMock, headers: Map<String, String>) {
        val messageCount = 1

        val requestResponseExpectations = listOf(
            Expectation(requestTopic, messageCount, headers),
            Expectation(replyTopic, messageCount, headers)
        )

        // The event expectation has no headers, so it is not tied to the correlation id.
        val eventExpectation = workflow.events[replyTopic]?.let {
            listOf(Expectation(it, messageCount))
        } ?: emptyList()

        val allExpectations = requestResponseExpectations + eventExpectation

        kafkaMock.setExpectations(allExpectations)
    }

}

/**
 * Merges valid and invalid messages into one list ordered by offset, which findLast in
 * getMessageSent relies on.
 */
internal fun getMessages(mock: KafkaMock): List<MessageAndMaybeError> {
    val invalidMessagesWithError = mock.invalidMessages.map { MessageAndMaybeError(it) }
    val validMessagesWithNoError = mock.validMessages.map { MessageAndMaybeError(it) }

    return (validMessagesWithNoError + invalidMessagesWithError).sortedBy { it.message.offset }
}
