/*
 * Runs request-reply contract checks against a Kafka broker. After start() the subscriber callback
 * validates each incoming record against the specification schemas and sorts it into valid or
 * invalid lists with per-topic counts. Test threads publish with sendMessage and poll those shared
 * lists in awaitMessageOnTopic. stop() compares the counts with the expected counts gathered by
 * addExpectations, then tears down topics and the subscriber and wipes all state. Calls must go
 * start, then sends, awaits and expectations, then stop.
 */
package io.ralraro.async.executor

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.client.KafkaClient
import io.ralraro.async.feature.AsyncFeature
import io.ralraro.async.models.Expectation
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.MessageData
import io.ralraro.async.models.MessageValue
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
import io.ralraro.core.utilities.exitWithMessage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The timeout bounds each polling loop in awaitMessageOnTopic, which sleeps in 100 ms steps, so
 * 5000 allows at most 50 sleeps before the final check.
 */
class RequestReplyAsyncTestExecutor(private val asyncFeatures: List<AsyncFeature>, private val messageWaitTimeoutInMilliseconds: Int = 5000) :
    AsyncTestExecutor {
    /**
     * Host and port come from JVM system properties, not environment variables, and a non-numeric
     * KAFKA_PORT makes toInt throw while the executor is being built.
     */
    private val kafkaHost: String = System.getProperty("KAFKA_HOST") ?: "localhost"
    private val kafkaPort = System.getProperty("KAFKA_PORT")?.toInt() ?: 9092
    private val kafkaClient = KafkaClient(kafkaHost, kafkaPort)
    private val channelPatterns = asyncFeatures.map { it.channelPatterns }
    /**
     * The topic list is created, subscribed and deleted as a whole, and a channel named in several
     * features appears once per feature.
     */
    private val topics = channelPatterns.flatMap { it.keys }
    // The subscriber thread appends while test threads read, so reads iterate over a snapshot.
    private val messageHistory: MutableList<KafkaMessage> = CopyOnWriteArrayList()
    private val invalidMessageErrors: MutableList<KafkaMessageError> = CopyOnWriteArrayList()
    /**
     * Only messages that parse and match a schema are added here, and each one is also added to
     * messageHistory, so the two lists grow together.
     */
    private val validMessageList: MutableList<KafkaMessage> = CopyOnWriteArrayList()
    /**
     * Per-topic counts of valid messages, written only through incrementTopicCount and compared
     * with expectedCounts when expectations are verified.
     */
    private val topicMessageCounts: MutableMap<String, Int> = mutableMapOf()
    private val expectedCounts: MutableMap<String, Int> = mutableMapOf()
    /**
     * These are the same list objects typed as read-only, so callers see later additions rather
     * than a copy.
     */
    val validMessages: List<KafkaMessage> = validMessageList
    val invalidMessages: List<KafkaMessageError> = invalidMessageErrors

    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(
            specificationPaths: List<String>, messageWaitTimeoutInMilliseconds: Int = 10000
        ): RequestReplyAsyncTestExecutor {
            // A specification that throws ContractException is logged and skipped, so there may be
            // fewer features than paths, and none at all if every file fails.
            val specifications = specificationPaths.mapNotNull {
                try {
                    AsyncApiSpecification.fromFile(it)
                } catch (ex: ContractException) {
                    consoleLogWithTag(ex.errorMessage)
                    null
                }
            }
            val features = specifications.map { it.toAsyncFeature() }
            return RequestReplyAsyncTestExecutor(features, messageWaitTimeoutInMilliseconds)
        }
    }


    override fun start() {
        start(true)
    }

    fun start(createTopics: Boolean = true) {
        // exitWithMessage ends the run when no broker answers, so the later steps always assume a
        // reachable server.
        if (!kafkaClient.isKafkaServerRunning()) {
            exitWithMessage("Could not find any Kafka server running on $kafkaHost:$kafkaPort")
        }
        if (createTopics) {
            // Create topics in Kafka necessary for validating the service
            consoleLogWithTag("Creating topics present in the specification...")
            kafkaClient.createTopics(topics)
        }
        // Subscribe to the topics which will be consumed from
        kafkaClient.subscribe(topics) { message ->
            recordMessage(message.topic, message.payload, message.headers)
        }

    }

    /**
     * The no-argument form waits only 1000 ms for expected messages, while the overload defaults
     * to 10000.
     */
    override fun stop(): VerificationResult = stop(1000)

    fun stop(waitTimeoutInMilliseconds: Int = 10000): VerificationResult =
        verifyExpectations(waitTimeoutInMilliseconds).also {
            // Check that all the messages in the queue have been consumed
            kafkaClient.checkIfAnyMessagesAreUnconsumed()
            kafkaClient.deleteTopics(topics)
            kafkaClient.shutdownSubscriber()
            // clearState also empties expectedCounts, so expectations must be added again before
            // another start and stop cycle.
            clearState()
        }

    /**
     * Topics that never received a valid message report 0.
     */
    override fun getTopicMessageCount(topic: String): Int = topicMessageCounts[topic] ?: 0

    private fun verifyReceivedMessage(
        topic: String, operationType: String, message: KafkaMessage, prettyPrintStdout: Boolean
    ): VerificationResult {
        // The first feature that has a pattern for this topic and operation wins; if none has one,
        // this throws instead of returning a failed result.
        val (messagePattern, resolver) = asyncFeatures.firstNotNullOfOrNull {
            it.findMessagePatternAndResolver(topic, operationType)
        } ?: throw ContractException("Could not find topic $topic")
        val parsedHeadersAsJSON = ObjectMapper().writeValueAsString(message.headers)
        val parsedValue: MessageValue = messagePattern.parse(
            MessageData(message.payload, parsedHeadersAsJSON),
            resolver,
        )
        // Payload of the last received message that was compared with the expected one
        var actualRaw: String? = null
        // Received messages are scanned newest first, so the most recent matching message is the
        // one chosen.
        val consumedMessage = validMessages.filter { it.topic == topic }.reversed()
            .firstOrNull {
                if (prettyPrintStdout) consoleLogWithTag(
                    "Received a message on topic: $topic: " + kafkaClient.prettyPrintedMessage(
                        it.payload
                    )
                )
                // Because each examined candidate overwrites this value, it ends as the matching
                // message's payload, or the oldest one on the topic when none match.
                actualRaw = it.payload
                val consumedMessageType =
                    messagePattern.parseToType(MessageData(it.payload, parsedHeadersAsJSON), resolver)
                val matchResult = consumedMessageType.matches(parsedValue, resolver)

                // Every header of the expected message must arrive with the same value.
                return@firstOrNull (matchResult is Result.Success) && message.headers.all { (key, value) -> it.headers[key] == value }
            }
        // "-" is reported when no valid message has arrived on the topic yet.
        val actual = actualRaw?.let { parsedJSON(it).toStringLiteral() } ?: "-"

        return if (consumedMessage != null) VerificationResult(
            true,
            messagePayload = actual
        ) else VerificationResult(
            false,
            listOf(
                "Did not receive expected message on topic: $topic.",
                "Expected : ${parsedJSON(message.payload).toStringLiteral()}" + newLine + "But actual was : $actual"
            ),
            messagePayload = actual
        )
    }

    override fun sendMessage(
        topic: String, operationType: OperationType, message: KafkaMessage
    ): SendReceiveMessageResult {
        consoleLogWithTag("Publishing message on topic - $topic: ${kafkaClient.prettyPrintedMessage(message.payload)}")
        // Success is reported as soon as publishMessage returns; nothing is awaited or checked
        // here.
        kafkaClient.publishMessage(topic, message.payload, message.headers)
        return SendReceiveMessageResult(true)
    }

    override fun awaitMessageOnTopic(
        topic: String, operationType: OperationType, message: KafkaMessage
    ): Pair<KafkaMessage, SendReceiveMessageResult> {
        // An example that fails its own schema is returned at once without waiting, so a bad
        // example never burns the timeout.
        val (valid, error) = validateExampleMessage(topic, operationType, message)
        if (!valid) {
            return (message to SendReceiveMessageResult(false, error))
        }

        consoleLogWithTag("Awaiting message on topic: $topic: " + kafkaClient.prettyPrintedMessage(message.payload))
        var totalTimeWaitedDuration = 0
        // Polls every 100 ms without printing until a match is found or the timeout passes; the
        // call below repeats the check once more with printing, so its result decides the outcome.
        while (!verifyReceivedMessage(
                topic, operationType.toString(), message, false
            ).success && totalTimeWaitedDuration < messageWaitTimeoutInMilliseconds
        ) {
            Thread.sleep(100)
            totalTimeWaitedDuration += 100
        }

        val result = verifyReceivedMessage(
            topic, operationType.toString(), message, true
        )
        // The returned message carries the received payload string, or "-" when nothing matched.
        val consumedMessage = message.copy(payload = result.messagePayload)

        return consumedMessage to SendReceiveMessageResult(result.success, result.errors.joinToString(newLine))
    }

    override fun addExpectations(expectations: List<Expectation>) {
        // Validation throws before any count is added, so a list with one unknown topic adds
        // nothing. Counts add up per topic: expectations of 2 and 3 on "orders" give 5.
        validateExpectations(expectations)
        expectations.forEach { expectedCounts[it.topic] = expectedCounts.getOrDefault(it.topic, 0) + it.count }
    }

    private fun validateExampleMessage(
        topic: String, type: OperationType, message: KafkaMessage
    ): Pair<Boolean, String> {

        val (messagePattern, resolver) = asyncFeatures.firstNotNullOfOrNull {
            it.findMessagePatternAndResolver(topic, type.toString())
        } ?: return false to "Could not find a $type message schema for topic $topic"

        val messageData = MessageData(message.payload, ObjectMapper().writeValueAsString(message.headers))
        val prettyPrintedExample = kafkaClient.prettyPrintedMessage(message.payload, false)
        // Any Throwable from parsing becomes a failed result carrying the pretty-printed example
        // and the cause message.
        val parsedValue: MessageValue = try {
            messagePattern.parse(messageData, resolver)
        } catch (ex: Throwable) {
            return false to ("Error parsing the example message: ${
                prettyPrintedExample
            }${exceptionCauseMessage(ex)}")
        }
        val result = messagePattern.matches(parsedValue, resolver).breadCrumb(message.payload)
        return if (result is Result.Failure) {
            false to ("Invalid example message: " + prettyPrintedExample + result.reportString())
        } else true to ""
    }

    // Write to the queue when reading from Kafka
    private fun recordMessage(topic: String, payload: String, headers: Map<String, String>) {
        processReceivedMessage(KafkaMessage(topic, payload, headers))
    }

    private fun processReceivedMessage(message: KafkaMessage) {
        // The PUBLISH pattern is tried first and SUBSCRIBE only as a fallback, so a topic with
        // both is always checked against its PUBLISH schema.
        var matchingSchemaAndPattern = asyncFeatures.firstNotNullOfOrNull {
            it.findMessagePatternAndResolver(message.topic, OperationType.PUBLISH.toString())
        }
        if (matchingSchemaAndPattern == null) {
            matchingSchemaAndPattern = asyncFeatures.firstNotNullOfOrNull {
                it.findMessagePatternAndResolver(message.topic, OperationType.SUBSCRIBE.toString())
            }
        }
        if (matchingSchemaAndPattern == null) {
            consoleLogWithTag("Could not find a message schema for topic ${message.topic}")
            // Messages on topics without a schema are only logged; they are not counted and do not
            // appear among the invalid messages.
            return
        }
        val (messagePattern, resolver) = matchingSchemaAndPattern

        val messageData = MessageData(message.payload, ObjectMapper().writeValueAsString(message.headers))
        val parsedValue: MessageValue = try {
            messagePattern.parse(messageData, resolver)
        } catch (ex: Throwable) {
            consoleLogWithTag("Error parsing the message received on topic ${message.topic}: $message")
            consoleLogWithTag(exceptionCauseMessage(ex))
            invalidMessageErrors.add(
                KafkaMessageError(
                    message, exceptionCauseMessage(ex)
                )
            )
            return
        }

        // The breadcrumb here is the topic name, whereas validateExampleMessage uses the payload.
        val result = messagePattern.matches(parsedValue, resolver).breadCrumb(message.topic)
        if (result is Result.Failure) {
            consoleLogWithTag("Message received on topic ${message.topic} is invalid: $message ${result.reportString()}" + newLine)
            invalidMessageErrors.add(KafkaMessageError(message, result.reportString()))
            return
        }

        validMessageList.add(message)
        messageHistory.add(message)
        incrementTopicCount(message.topic)
    }

    @Synchronized
    private fun incrementTopicCount(topic: String) {
        topicMessageCounts[topic] = topicMessageCounts.getOrDefault(topic, 0) + 1
    }

    fun printState() {
        consoleLogWithTag("Message History")
        // The copy-on-write lists are iterated over a snapshot, so messages arriving during
        // printing do not disturb the loop.
        for (kafkaMessage in messageHistory) {
            consoleLogWithTag(kafkaMessage)
        }
        consoleLogWithTag()
        consoleLogWithTag("Valid Messages")
        for (validMessage in validMessages) {
            consoleLogWithTag(validMessage)
        }
        consoleLogWithTag()
        consoleLogWithTag("Invalid Messages")
        for (invalidMessageError in invalidMessages) {
            consoleLogWithTag(invalidMessageError)
        }
    }

    fun clearState() {
        messageHistory.clear()
        validMessageList.clear()
        invalidMessageErrors.clear()
        topicMessageCounts.clear()
        expectedCounts.clear()
    }

    fun awaitMessages(count: Int = 1, timeout: Int = 10000) {
        var totalWaitTimeInMilliseconds = 0
        // Only valid messages reach messageHistory, and any topic counts toward the total. With a
        // count of 3 and a timeout of 10000, this returns after 3 valid messages or about 100
        // sleeps.
        while (messageHistory.size < count && totalWaitTimeInMilliseconds < timeout) {
            consoleLogWithTag("Awaiting messages...")
            Thread.sleep(100)
            totalWaitTimeInMilliseconds += 100
        }

    }

    private fun validateExpectations(expectations: List<Expectation>) {
        // The topic set is rebuilt from the channel patterns on each call; it holds the same
        // entries as topics.
        val topicsInSpecs = channelPatterns.flatMap { it.keys }
        val topicsNotIncludedInSpecs =
            expectations.map { it.topic }.filter { !topicsInSpecs.contains(it) }
        if (topicsNotIncludedInSpecs.isNotEmpty()) {
            val expectationTopics =
                (topicsNotIncludedInSpecs.joinToString { topic -> "\"$topic\"" })

            throw ContractException("The following topics: ($expectationTopics) were not found in any specification")
        }
    }

    fun verifyExpectations(
        timeout: Int = 10000
    ): VerificationResult {
        // The wait target is the sum over all topics, for example 2 on "a" plus 3 on "b" gives 5,
        // so it can end early if extra messages arrive on other topics.
        awaitMessages(expectedCounts.values.sum(), timeout)
        return Verifier(expectedCounts, topicMessageCounts, invalidMessages).result()
    }

    /**
     * Iterable.flatMap builds the full list eagerly, so every feature's tests are generated before
     * the sequence is returned.
     */
    fun generateContractTests(): Sequence<AsyncContractTest> = asyncFeatures.flatMap {
        it.generateContractTests()
    }.asSequence()
}
