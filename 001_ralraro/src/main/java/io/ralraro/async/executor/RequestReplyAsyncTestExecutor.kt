package io.ralraro.async.executor

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.client.KafkaClient
import io.ralraro.async.feature.AsyncFeature
import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.OperationType
import io.ralraro.async.models.SendReceiveMessageResult
import io.ralraro.async.models.VerificationResult
import io.ralraro.async.spec.AsyncApiSpecification
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.utils.consoleLogWithTag
import io.ralraro.async.utils.newLine
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.utilities.exceptionCauseMessage

class RequestReplyAsyncTestExecutor(
    private val asyncFeatures: List<AsyncFeature>,
    private val messageWaitTimeoutInMilliseconds: Int = 5000
) : AsyncTestExecutor {
    private val kafkaHost = System.getProperty("KAFKA_HOST") ?: "localhost"
    /**
     * A non-numeric KAFKA_PORT throws NumberFormatException while the executor is being
     * constructed.
     */
    private val kafkaPort = System.getProperty("KAFKA_PORT")?.toInt() ?: 9092
    private val kafkaClient = KafkaClient(kafkaHost, kafkaPort)
    private val topics = asyncFeatures.map { it.channelPatterns }
    private val topicsInSpecs = topics.flatMap { it.keys }
    private val _messageHistory: MutableList<KafkaMessage> = mutableListOf()
    private val _invalidMessages: MutableList<KafkaMessageError> = mutableListOf()
    private val _validMessages: MutableList<KafkaMessage> = mutableListOf()
    private val _topicMessageCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * Declared var because setExpectations replaces the whole map.
     */
    private var _expectations: MutableMap<String, Int> = mutableMapOf()

    /**
     * These are read-only views of the same mutable lists, so they reflect later additions and
     * clearState.
     */
    val validMessages: List<KafkaMessage> = _validMessages
    val invalidMessages: List<KafkaMessageError> = _invalidMessages

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            specificationPaths: List<String>,
            messageWaitTimeoutInMilliseconds: Int = 10000
        ): RequestReplyAsyncTestExecutor {
            // Specs that fail with ContractException are logged and skipped, and any other
            // exception propagates. If every spec fails, the executor has no features.
            val asyncApiSpecifications = specificationPaths.mapNotNull { specPath ->
                try {
                    AsyncApiSpecification.fromFile(specPath)
                } catch (e: ContractException) {
                    consoleLogWithTag(e.errorMessage)
                    null
                }
            }

            val asyncFeatures = asyncApiSpecifications.map { it.toAsyncFeature() }

            return RequestReplyAsyncTestExecutor(
                asyncFeatures,
                messageWaitTimeoutInMilliseconds
            )
        }
    }

    /**
     * The no-argument start always creates the topics before subscribing.
     */
    override fun start() {
        start(true)
    }

    fun start(createTopics: Boolean = true) {
        if (createTopics) {
            consoleLogWithTag("Creating topics present in the specification...")
            kafkaClient.createTopics(topicsInSpecs)
        }

        kafkaClient.subscribe(topicsInSpecs) {
            onMessageReception(it.topic, it.payload, it.headers)
        }
    }

    override fun stop(): VerificationResult {
        // This overload waits only 1000 ms, while the parameterised one defaults to 10000.
        return stop(1000)
    }

    /**
     * Verify the expectations become valid and returns, then:
     * Checks if any messages are unconsumed
     * Deletes the topics
     * Shuts down the subscriber
     * Clears the state
     */
    fun stop(waitTimeoutInMilliseconds: Int = 10000): VerificationResult {
        // Verification runs first because it waits on messages delivered by the subscriber, which
        // is shut down below. State is cleared last, after the result has been captured.
        val verificationResult = verifyExpectations(waitTimeoutInMilliseconds)

        kafkaClient.checkIfAnyMessagesAreUnconsumed()
        kafkaClient.deleteTopics(topicsInSpecs)
        kafkaClient.shutdownSubscriber()
        clearState()

        return verificationResult
    }

    override fun getTopicMessageCount(topic: String): Int {
        return _topicMessageCounts[topic] ?: 0
    }

    private fun checkIfValidMessageReceivedOnTopic(
        topic: String,
        type: String,
        message: KafkaMessage,
        enableMessageLogging: Boolean = false
    ): VerificationResult {
        // From awaitMessageOnTopic this throw is not reached, because validateMessage has already
        // returned false for a topic with no pattern.
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(topic, type) }.firstOrNull() ?: throw ContractException("Could not find topic $topic")

        val headersString = ObjectMapper().writeValueAsString(message.headers)
        val parsedMessageBody = messagePattern.parse(MessageData(message.payload, headersString), resolver)

        var receivedMessage: String? = null
        // lastOrNull walks the topic's valid messages from newest to oldest and stops at the first
        // match. On a miss, receivedMessage is left holding the oldest payload on the topic. With
        // no messages on the topic it stays null and is reported as "-".
        val isValidMessageReceived = this.validMessages.filter { it.topic == topic }.lastOrNull {
            it.let { message ->
                if (enableMessageLogging) {
                    val prettyPrintedMessage = kafkaClient.prettyPrintedMessage(message.payload)
                    consoleLogWithTag("Received a message on topic: $topic: $prettyPrintedMessage")
                }

                receivedMessage = message.payload
                // The expected message is parsed through the pattern, while each received payload
                // is parsed to a type and matched against it.
                messagePattern.parseToType(MessageData(it.payload, headersString), resolver).matches(parsedMessageBody, resolver) is Result.Success
            }
        }
        val parsedReceivedMessage = receivedMessage?.let { parsedJSON(it).toStringLiteral() } ?: "-"

        if (isValidMessageReceived == null) {
            return VerificationResult(false, listOf("Did not receive expected message on topic: $topic.", "Expected : ${parsedJSON(message.payload).toStringLiteral()}${newLine}But actual was : $parsedReceivedMessage"), parsedReceivedMessage)
        }

        return VerificationResult(true, messagePayload = parsedReceivedMessage)
    }

    override fun sendMessage(topic: String, operationType: OperationType, message: KafkaMessage): SendReceiveMessageResult {
        val prettyPrintedMessage = kafkaClient.prettyPrintedMessage(message.payload)
        consoleLogWithTag("Publishing message on topic - $topic: $prettyPrintedMessage")
        kafkaClient.publishMessage(topic, message.payload, message.headers)

        return SendReceiveMessageResult(true)
    }

    override fun awaitMessageOnTopic(topic: String, operationType: OperationType, message: KafkaMessage): Pair<KafkaMessage, SendReceiveMessageResult> {
        val (messageIsValid, errorMessage) = this.validateMessage(topic, operationType, message)
        if (!messageIsValid) {
            return Pair(message, SendReceiveMessageResult(false, errorMessage))
        }

        var timeElapsed = 0
        val prettyPrintedMessage = kafkaClient.prettyPrintedMessage(message.payload)
        consoleLogWithTag("Awaiting message on topic: $topic: $prettyPrintedMessage")

        // Polls every 100 ms until a matching message is stored or the timeout passes. Only sleep
        // time is added to timeElapsed, so the real wait also includes the time spent checking.
        // E.g. 5000 ms allows at most 50 sleeps.
        while (!this.checkIfValidMessageReceivedOnTopic(topic, operationType.toString(), message).success && timeElapsed < messageWaitTimeoutInMilliseconds) {
            Thread.sleep(100)
            timeElapsed += 100
        }

        // Checks one final time with logging on. This result, not the loop's, decides success.
        val receivedMessageVerificationResult = this.checkIfValidMessageReceivedOnTopic(topic, operationType.toString(), message, true)
        // The returned payload is the pretty-printed received message, or "-" when nothing was
        // received on the topic.
        val receivedMessage = message.copy(payload = receivedMessageVerificationResult.messagePayload)
        val (success, errors) = receivedMessageVerificationResult
        return Pair(receivedMessage, SendReceiveMessageResult(success, errors.joinToString(newLine)))
    }

    override fun addExpectations(expectations: List<Expectation>) {
        validateExpectations(expectations)
        expectations.forEach { expectation ->
            _expectations[expectation.topic] = (_expectations[expectation.topic] ?: 0) + expectation.count
        }
    }

    private fun validateMessage(topic: String, operationType: OperationType, message: KafkaMessage): Pair<Boolean, String> {
        // Returns a failure instead of throwing, so awaitMessageOnTopic can report it as a result.
        val (messagePattern, resolver) = asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(topic, operationType.toString()) }.firstOrNull() ?: return Pair(false, "Could not find a ${operationType} message schema for topic $topic")

        val messageInput = MessageData(message.payload, ObjectMapper().writeValueAsString(message.headers))
        val parsedExampleMessage =  kafkaClient.prettyPrintedMessage(message.payload, false)

        val parsedMessage = try {
            messagePattern.parse(messageInput, resolver)
        } catch (t: Throwable) {
            return Pair(false, "Error parsing the example message: $parsedExampleMessage${exceptionCauseMessage(t)}")
        }

        val matchResult = messagePattern.matches(parsedMessage, resolver).breadCrumb(message.payload)

        if (matchResult is Result.Failure) {
            return Pair(false, "Invalid example message: $parsedExampleMessage${matchResult.reportString()}")
        }

        return Pair(true, "")
    }

    // Called by Kafka subscriber
    private fun onMessageReception(topic: String, message: String, attributes: Map<String, String>) {
        val kafkaMessage = KafkaMessage(topic, message, attributes)
        validateMessageSchemaAndStoreIfValid(kafkaMessage)
    }

    private fun validateMessageSchemaAndStoreIfValid(message: KafkaMessage) {
        // A PUBLISH pattern is preferred, and the SUBSCRIBE pattern is used only when no feature
        // has one for the topic.
        val messagePatternAndResolver = asyncFeatures.mapNotNull {
            it.findMessagePatternAndResolver(message.topic, OperationType.PUBLISH.toString())
        }.firstOrNull()
            ?: asyncFeatures.mapNotNull {
                it.findMessagePatternAndResolver(message.topic, OperationType.SUBSCRIBE.toString())
            }.firstOrNull()

        // Messages on topics with no schema are only logged. They are not added to
        // invalidMessages, so the Verifier never sees them.
        if (messagePatternAndResolver == null) {
            val errorMessage = "Could not find a message schema for topic ${message.topic}"
            consoleLogWithTag(errorMessage)
            return
        }

        val (messagePattern, resolver) = messagePatternAndResolver

        val messageInput = MessageData(message.payload, ObjectMapper().writeValueAsString(message.headers))
        val parsedMessageResult = try {
            messagePattern.parse(messageInput, resolver)
        } catch (t: Throwable) {
            consoleLogWithTag("Error parsing the message received on topic ${message.topic}: $message")
            consoleLogWithTag(exceptionCauseMessage(t))
            _invalidMessages.add(KafkaMessageError(message, exceptionCauseMessage(t)))
            return
        }

        val matchResult = messagePattern.matches(parsedMessageResult, resolver).breadCrumb(message.topic)

        if (matchResult is Result.Failure) {
            consoleLogWithTag("Message received on topic ${message.topic} is invalid: $message ${matchResult.reportString()}${newLine}")
            _invalidMessages.add(KafkaMessageError(message, matchResult.reportString()))
            return
        }

        // Only valid messages reach the history and topic counts, so invalid ones never satisfy
        // awaitMessages or expectations.
        _validMessages.add(message)
        _messageHistory.add(message)
        incrementTopicCount(message.topic)
    }

    /**
     * Synchronized on this executor, so that the read and the write of a topic's count happen
     * together.
     */
    @Synchronized
    private fun incrementTopicCount(topic: String) {
        val currentCount = _topicMessageCounts[topic] ?: 0
        _topicMessageCounts[topic] = currentCount + 1
    }

    fun printState() {
        consoleLogWithTag("Message History")
        _messageHistory.forEach { consoleLogWithTag(it) }
        consoleLogWithTag()

        consoleLogWithTag("Valid Messages")
        validMessages.forEach { consoleLogWithTag(it) }
        consoleLogWithTag()

        consoleLogWithTag("Invalid Messages")
        invalidMessages.forEach { consoleLogWithTag(it) }
    }

    fun clearState() {
        _messageHistory.clear()
        _validMessages.clear()
        _invalidMessages.clear()
        _topicMessageCounts.clear()
        _expectations.clear()
    }

    fun awaitMessages(count: Int = 1, timeout: Int = 10000) {
        var timeElapsed = 0
        while (_messageHistory.size < count && timeElapsed < timeout) {
            consoleLogWithTag("Awaiting messages...")
            Thread.sleep(100)
            timeElapsed += 100
        }
    }

    private fun setExpectations(expectationList: List<Expectation>) {
        validateExpectations(expectationList)
        // Replaces all existing expectations. For duplicate topics, associate keeps the last
        // count.
        _expectations = expectationList.associate { it.topic to it.count }.toMutableMap()
    }

    private fun validateExpectations(expectationList: List<Expectation>) {
        val allKnownTopics = topics.map { it.keys }.flatten()
        // Topic names must match a spec's channel key exactly.
        val invalidTopics = expectationList.map { it.topic }.filter { !allKnownTopics.contains(it) }
        if (invalidTopics.isNotEmpty())
            throw ContractException("The following topics: (${invalidTopics.joinToString(transform = { "\"$it\"" })}) were not found in any specification")
    }

    fun verifyExpectations(timeout: Int = 10000): VerificationResult {
        // Waits for the sum of all expected counts across every topic, not per topic. E.g. a:2 and
        // b:1 wait for any 3 valid messages.
        val totalExpectedMessageCount = _expectations.values.sum()
        awaitMessages(totalExpectedMessageCount, timeout)
        return Verifier(_expectations, _topicMessageCounts, invalidMessages).result()
    }

    fun generateContractTests(): Sequence<AsyncContractTest> {
        return asyncFeatures.flatMap { it.generateContractTests() }.asSequence()
    }
}
