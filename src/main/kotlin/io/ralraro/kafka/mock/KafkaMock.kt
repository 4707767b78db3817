/*
 * Runs a Kafka mock driven by AsyncAPI specs: it either starts an embedded ZooKeeper and Kafka
 * broker or connects to an existing broker, then consumes the topics named in the specs on a
 * background thread. Each consumed record is parsed and matched against the spec's message schema
 * and stored as a valid or an invalid message, while topics outside the specs are only counted and
 * logged. trigger goes the other way: it validates caller-supplied JSON messages against a topic's
 * publish schema and produces only the ones that match. start must run before subscribing to an
 * embedded broker, and stop waits for the expected messages, verifies expectations and then shuts
 * down the subscriber, the API server, the broker and ZooKeeper in that order. The subscriber
 * thread and callers share the message lists, the per-topic counts and a message counter that caps
 * how many messages can be produced or consumed.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.mock.api.ApiServer
import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.MessageData
import io.ralraro.kafka.mock.model.VerificationResult
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern
import io.ralraro.kafka.mock.spec.AsyncApiSpecification
import java.io.File
import java.time.Duration
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kafka.server.KafkaConfig
import kafka.server.KafkaServer
import org.apache.curator.test.TestingServer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.InterruptException
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.utils.Time
import scala.Option

/**
 * Holds the features from the specs along with the broker handles and the verification state; one
 * instance covers a run from start or subscribe up to stop.
 */
class KafkaMock(
    private val asyncFeatures: List<AsyncFeature>,
    private val kafkaHost: String = "localhost",
    private val kafkaPort: Int = 9092,
    private val kafkaLogDir: String = "./kafka-logs",
) {
    /**
     * One map per feature from channel name to pattern; the names across all maps form the spec
     * topic set used for creating, deleting, subscribing and checking expectations.
     */
    private val topics: List<Map<String, ChannelPattern>> = asyncFeatures.map { it.channelPatterns }
    /**
     * Chosen once when the instance is built, so zookeeperConnectConfigValue and every broker
     * config built later point at the same port.
     */
    private val zookeeperPort = findRandomFreePort("ZooKeeper")
    private var zkServer: TestingServer? = null
    private var kafka: KafkaServer? = null
    private var apiServer: ApiServer? = null
    /**
     * Set to true by the subscriber thread once the consumer is assigned and positioned;
     * waitForAllTopicsToBeCreated polls it.
     */
    private var allTopicCreated = false
    /**
     * Replaced in init by getMessageLimit; a negative value would turn the check in
     * checkIfMessageLimitIsExceeded off.
     */
    private var messageLimit: Int = -1

    init {
        messageLimit = getMessageLimit()
    }

    /**
     * Counts every message that passes checkIfMessageLimitIsExceeded, whether it was produced by
     * trigger or consumed by the subscriber.
     */
    private var noOfMessages: Int = 0

    val zookeeperConnectConfigValue = "127.0.0.1:$zookeeperPort"
    private var subscriberThread: Thread? = null
    /**
     * Null until subscribe creates it; until then messageHistory reads as empty and
     * handleKafkaMessage records nothing, whatever the message's validity.
     */
    private var _messageHistory: MutableList<KafkaMessage>? = null
    // The subscriber thread appends to these while callers read them, so they are safe to read
    // during appends.
    private val _validMessages: MutableList<KafkaMessage> = CopyOnWriteArrayList()
    private val _invalidMessages: MutableList<KafkaMessageError> = CopyOnWriteArrayList()
    /**
     * Replaced by setExpectations and summed by stop to decide how many messages to wait for.
     */
    private var _expectations: MutableList<Expectation> = mutableListOf()
    /**
     * Holds counts of valid messages per spec topic plus every message on a known unknown topic;
     * it is handed to the Verifier.
     */
    private val _topicMessageCounts: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Topics found on the broker but in no spec; handleKafkaMessage uses it to skip schema
     * validation, and clearState empties it.
     */
    private val previouslySeenUnknownTopics = mutableListOf<String>()
    /**
     * Read-only views over the same lists, so callers see messages appended later.
     */
    val validMessages: List<KafkaMessage> = _validMessages
    val invalidMessages: List<KafkaMessageError> = _invalidMessages

    /**
     * Computed once at construction from the spec maps.
     */
    val topicsInSpecs = topics.flatMap { it.keys }

    companion object {

        /**
         * Files whose parsing throws ContractException are printed and skipped, so one bad file
         * does not stop the others; each remaining spec's feature is then expanded by
         * parameterizeChannelPatterns with the parameter maps, so one spec can yield several
         * features.
         */
        @JvmStatic
        fun fromAsyncAPIFiles(
            filePaths: List<String>,
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList()
        ): KafkaMock {
            val asyncApiSpecifications = filePaths.mapNotNull {
                try {
                    AsyncApiSpecification(it)
                } catch (e: ContractException) {
                    println(e.errorMessage)
                    null
                }
            }
            val asyncFeatures = asyncApiSpecifications.map { it.toAsyncFeature() }.flatMap {
                it.parameterizeChannelPatterns(parameters)
            }
            return KafkaMock(asyncFeatures, kafkaHost, kafkaPort, kafkaLogDir)
        }

        /**
         * Only builds the mock from the stub contracts; it neither starts a broker nor subscribes.
         */
        @Deprecated(message = "Use connectWithBroker() or startInMemoryBroker() instead")
        @JvmStatic
        fun create(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList()
        ): KafkaMock {
            return this.create(kafkaHost, kafkaPort, kafkaLogDir, parameters, { it.stubContracts })
        }

        /**
         * Uses an existing broker, so kafka stays null and the subscriber thread creates the spec
         * topics itself before consuming.
         */
        @JvmStatic
        fun connectWithBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList(),
            deleteChannelsInSpecsBeforeSubscribing: Boolean = false,
            consumeFromBeginning: Boolean = false,
            selector: (ContractSource) -> List<ContractSourceEntry>
        ): KafkaMock {
            val kafkaMock = this.create(kafkaHost, kafkaPort, kafkaLogDir, parameters, selector)
            // Deletion happens before subscribe, so the consumer starts on topics that were just
            // removed and are created again by the subscriber thread.
            if (deleteChannelsInSpecsBeforeSubscribing) kafkaMock.deleteAllTopicsInSpec()
            // An external broker is read from the current position unless consumeFromBeginning is
            // set, and topics outside the specs are not watched.
            kafkaMock.subscribe(readTopicsFromBeginning = consumeFromBeginning, monitorUnknownTopics = false)
            return kafkaMock
        }

        /**
         * Calls start with its default, so the embedded broker is read from the beginning and
         * topics outside the specs are watched.
         */
        @JvmStatic
        fun startInMemoryBroker(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList()
        ): KafkaMock {
            return this.create(kafkaHost, kafkaPort, kafkaLogDir, parameters, { it.stubContracts }).apply { this.start() }
        }

        /**
         * Checks the suffix only and is case-sensitive: "a.json" passes, "a.JSON" does not.
         */
        internal fun String.isValidContractExtension() = endsWith(".yaml") || endsWith(".json")

        /**
         * Reads contract paths from the configuration file through contractFilePathsFrom using the
         * selector, keeps only the paths and builds the mock from them.
         */
        @JvmStatic
        fun create(
            kafkaHost: String = "localhost",
            kafkaPort: Int = 9092,
            kafkaLogDir: String = "./kafka-logs",
            parameters: List<Map<String, String>> = emptyList(),
            selector: (ContractSource) -> List<ContractSourceEntry>
        ): KafkaMock {
            // The debug line is logged and its result is ignored by let; the lookup runs anyway.
            val specifications = logger.debug("No contractPaths specified. Using configuration file named ralraro.json").let {
                contractFilePathsFrom(configFileName, ".ralraro", selector)
            }.map { it.path }

            return fromAsyncAPIFiles(specifications, kafkaHost, kafkaPort, kafkaLogDir, parameters)
        }
    }

    /**
     * The log directory is wiped before the broker starts so old logs do not carry over; ZooKeeper
     * starts before Kafka because the broker config points at it, and topics are created once the
     * broker is up.
     */
    @JvmOverloads
    fun start(subscribe: Boolean = true) {
        this.cleanupLogDir()
        startApiServer()
        startZooKeeper()
        startKafka()
        createTopics()

        if (subscribe) subscribe(readTopicsFromBeginning = true, monitorUnknownTopics = true)
    }

    /**
     * Uses the first feature that defines the topic and throws ContractException if none does or
     * if it has no publish operation. Each input string must be JSON with a payload and optional
     * headers; all strings are converted before any is sent, so a conversion failure sends
     * nothing. Failing messages are reported, valid ones are produced, and the result pairs every
     * message with its outcome in input order.
     */
    @JvmOverloads
    fun trigger(topic: String, messages: List<String>, errorMismatchHandler: ErrorMismatchHandler = ErrorMismatchPrinter()): TriggerResult {
        val kafkaClient = KafkaClient("$kafkaHost:$kafkaPort")
        val (pattern, resolver) = asyncFeatures.mapNotNull { it.findChannelPatternAndResolver(topic) }.firstOrNull()
            ?: throw ContractException(
                "Cannot publish message on topic: ${topic} as it is not defined in any specification"
            )

        val publishMessagePattern = (pattern.operationPatterns["publish"]
            ?: throw ContractException("publish operation not defined on $topic")).messagePattern

        println("Publishing messages on topic: $topic")

        val messageValidationResults: List<Pair<Result, MessageData>> =
            messages.toMessageData().validateMessages(publishMessagePattern, resolver)

        logInvalidatedMessages(messageValidationResults, errorMismatchHandler, topic)

        sendValidMessages(messageValidationResults, kafkaClient, topic)
        return TriggerResult(messageValidationResults)
    }

    private fun sendValidMessages(
        messageValidationResults: List<Pair<Result, MessageData>>, kafkaClient: KafkaClient,
        topic: String
    ) {
        // Missing headers arrive as an empty string and are read as "{}"; each header value is
        // turned into its string literal and the key is left null.
        messageValidationResults.filter { (result, _) -> result.isSuccess() }
            .map { (_, message) -> message }
            .forEach { validMessage ->
                val headers =
                    parsedJSONObject(validMessage.headers.ifEmpty { "{}" })
                        .jsonObject.mapValues { (_, value) -> value.toStringLiteral() }
                // The check comes before each send, so with a limit of 10 the eleventh message
                // overall throws out of trigger after the earlier ones in the batch were already
                // sent.
                checkIfMessageLimitIsExceeded()
                kafkaClient.produce(KafkaMessage(topic, null, validMessage.payload, headers))
            }
    }

    private fun logInvalidatedMessages(
        messageValidationResults: List<Pair<Result, MessageData>>,
        errorMismatchHandler: ErrorMismatchHandler,
        topic: String
    ) {
        // Two lines are reported per failing message, a heading and then the raw text, which is
        // empty when rawMessage is null.
        messageValidationResults.filterNot { (result, _) -> result.isSuccess() }
            .forEach { (result, message) ->
                errorMismatchHandler.reportError(
                    "The following message was not published as it does not match the publish message schema for $topic:"
                )
                errorMismatchHandler.reportError(message.rawMessage.orEmpty())
            }
    }

    private fun List<String>.toMessageData(): List<MessageData> = this.map { messageData(it) }

    private fun List<MessageData>.validateMessages(
        publishMessagePattern: MessagePattern,
        resolver: Resolver
    ): List<Pair<Result, MessageData>> {
        // Each message is paired with its own result, so order and count match the input.
        return this.map { message -> validateMessage(message, publishMessagePattern, resolver) to message }
    }

    private fun messageData(message: String): MessageData {
        val jsonObject = parsedJSONObject(message)
        // A missing payload key gives null here, and toString on null yields the text "null".
        val payload = jsonObject.jsonObject["payload"].toString()
        // Absent headers become an empty string, which sendValidMessages later treats as an empty
        // object.
        val headers = jsonObject.jsonObject["headers"]?.toString().orEmpty()

        return MessageData(payload, headers, message)
    }

    /**
     * Being a fun interface lets callers pass a lambda instead of a class.
     */
    fun interface ErrorMismatchHandler {
        fun reportError(message: String)
    }

    class ErrorMismatchPrinter : ErrorMismatchHandler {
        override fun reportError(message: String) {
            println(message)
        }
    }

    /**
     * Groups spec topics by the text before their last dot and pairs a topic ending in
     * commandRequest with one ending in commandReply from the same group; for example
     * "orders.commandRequest" and "orders.commandReply" both fall under "orders" and become one
     * pair. Groups that lack either side are dropped, a name without a dot forms its own group,
     * and if several names qualify the first one wins.
     */
    fun topicsAsRequestReplyPairs(): Map<String, String> {
        val allTopics = topics.flatMap { it.keys }
        val groupedTopics = allTopics.groupBy { it.substringBeforeLast(".") }

        return groupedTopics.mapNotNull {
            val topicPair = it.value
            val requestTopic = topicPair.firstOrNull { it.endsWith("commandRequest") }
            val replyTopic = topicPair.firstOrNull { it.endsWith("commandReply") }

            if (requestTopic != null && replyTopic != null) requestTopic to replyTopic
            else null
        }.toMap()
    }

    /**
     * Same check as validateMessage, including its console output, reduced to a boolean.
     */
    private fun isValidMessage(message: MessageData, messagePattern: MessagePattern, resolver: Resolver): Boolean {
        return validateMessage(message, messagePattern, resolver).isSuccess()
    }

    /**
     * Parses and then matches; any Throwable from either step becomes a Failure carrying the cause
     * message, so callers always get a Result back, and failures of both kinds are printed.
     */
    private fun validateMessage(message: MessageData, messagePattern: MessagePattern, resolver: Resolver): Result {
        return try {
            val value = messagePattern.parse(message, resolver)
            messagePattern.matches(value, resolver).also {
                if (it is Result.Failure) {
                    println("Error validating message: $message")
                    println(it.reportString())
                }
            }
        } catch (e: Throwable) {
            println("Error parsing message: $message")
            println(exceptionCauseMessage(e))
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    /**
     * Issues one delete call per spec topic, passing the timeout through unchanged.
     */
    fun deleteAllTopicsInSpec(timeout: Long = 10) {
        val kafkaClient = KafkaClient("$kafkaHost:$kafkaPort")
        topics
            .flatMap { it.keys }
            .forEach { topic ->
                kafkaClient.deleteTopics(listOf(topic), timeout)
            }
    }

    fun deleteTopic(topic: String, timeout: Long = 10) {
        val kafkaClient = KafkaClient("$kafkaHost:$kafkaPort")
        kafkaClient.deleteTopics(listOf(topic), timeout)
    }

    /**
     * Creates every spec topic one by one; a name defined in two features is requested twice.
     */
    fun createTopics() {
        val kafkaClient = KafkaClient("$kafkaHost:$kafkaPort")
        topics.forEach {
            it.forEach { entry ->
                println("Creating topic ${entry.key}")
                kafkaClient.createTopic(entry.key)
            }
        }
    }

    fun startApiServer() {
        // The server receives this instance so that it can act on the mock's state.
        apiServer = ApiServer(this)
        apiServer!!.start()
    }

    private fun stopApiServer() {
        apiServer?.stop()
    }

    /**
     * kafka is assigned only after startup returns, so if startup throws, stop has no broker to
     * shut down.
     */
    private fun startKafka() {
        val server = KafkaServer(
            kafkaConfigInstance,
            Time.SYSTEM, Option.empty(), false
        )
        println("Starting Ralraro's instance of Kafka")
        server.startup()
        kafka = server
        println("Kafka started on $kafkaHost:$kafkaPort")
    }

    /**
     * Builds a new KafkaConfig on every access from the current properties and environment.
     */
    val kafkaConfigInstance: KafkaConfig
        get() {
            return KafkaConfig(kafkaConfigProperties)
        }

    private val kafkaConfigProperties: Properties
        get() {
            val kafkaConfig = Properties()
            kafkaConfig.setProperty("broker.id", "0")

            val externalHost = System.getenv("RALRARO_KAFKA_HOST") ?: "ralraro-kafka"
            val externalPort = System.getenv("RALRARO_KAFKA_PORT") ?: "9093"

            kafkaConfig.setProperty(
                "listeners",
                "INTERNAL://0.0.0.0:$kafkaPort,EXTERNAL://0.0.0.0:$externalPort"
            )
            kafkaConfig.setProperty(
                "advertised.listeners",
                "INTERNAL://$kafkaHost:$kafkaPort,EXTERNAL://$externalHost:$externalPort"
            )

            kafkaConfig.setProperty("listener.security.protocol.map", "INTERNAL:PLAINTEXT,EXTERNAL:PLAINTEXT")
            kafkaConfig["inter.broker.listener.name"] = "INTERNAL"

            kafkaConfig.setProperty("log.dirs", kafkaLogDir)
            kafkaConfig.setProperty("zookeeper.connect", zookeeperConnectConfigValue)
            kafkaConfig.setProperty("offsets.topic.replication.factor", "1")
            return kafkaConfig
        }

    /**
     * Binds Curator's in-process ZooKeeper to the port chosen at construction and keeps it in
     * zkServer for stop.
     */
    fun startZooKeeper(): TestingServer {
        val server = TestingServer(zookeeperPort)
        println("Starting Ralraro's instance of Zookeeper")
        server.start()
        zkServer = server
        return zkServer!!
    }

    /**
     * Passes in the broker config built from this instance, whose properties are merged into the
     * consumer config.
     */
    fun subscribe(readTopicsFromBeginning: Boolean = true, monitorUnknownTopics: Boolean = true) =
        this.subscribe(
            kafkaConfigInstance,
            readTopicsFromBeginning = readTopicsFromBeginning,
            monitorUnknownTopics = monitorUnknownTopics
        )

    val messageHistory: List<KafkaMessage>
        get() = _messageHistory.orEmpty()

    /**
     * Each call replaces the message history with a new list and starts a new thread, and
     * subscriberThread keeps only the latest one, so shutdownSubscriber interrupts only that
     * thread. The thread creates the topics when there is no embedded broker, picks the topics to
     * read and assigns the consumer before polling in a loop. kafkaConfig must be non-null; the
     * no-argument overload supplies it.
     */
    fun subscribe(
        kafkaConfig: KafkaConfig? = null,
        readTopicsFromBeginning: Boolean = true,
        monitorUnknownTopics: Boolean = false
    ): KafkaSubscriber {
        this._messageHistory = CopyOnWriteArrayList()
        val t = Thread {
            if (this.kafka == null) {
                println("Creating topics")
                // A failure here is printed and the thread goes on, so consuming still starts
                // against whatever topics exist.
                try {
                    this.createTopics()
                } catch (e: Exception) {
                    println("Failed to create topics")
                    e.printStackTrace()
                }
            }

            val kafkaClient = KafkaClient("$kafkaHost:$kafkaPort")
            val topicsInSpecifications = topics.flatMap { it.keys }
            // When monitoring, every broker topic is read, including ones outside the specs; an
            // empty broker list falls back to the spec topics.
            val allTopics = if (monitorUnknownTopics) {
                val listTopics = kafkaClient.listTopics()
                if(listTopics.isNotEmpty()) {
                    println("Got list of all Kafka topics (${listTopics.joinToString(", ")})")
                    listTopics
                } else {
                    println("Couldn't find any topics, using topics provided to Kafka ${topicsInSpecifications.joinToString(", ")}()")
                    topicsInSpecifications
                }
            } else {
                topicsInSpecifications
            }

            val additionalParams = listOf(
                "key.deserializer" to StringDeserializer::class.qualifiedName!!,
                "value.deserializer" to StringDeserializer::class.qualifiedName!!,
                "bootstrap.servers" to "$kafkaHost:$kafkaPort",
                "group.id" to "subscriber-test-group",
                "enable.auto.commit" to "true"
            )

            // Broker properties come first and the fixed entries are added after, so on a shared
            // key the fixed value wins; keys are turned into strings because the consumer expects
            // string keys.
            val kafkaConfigMap = kafkaConfig!!.props().mapKeys { it.key.toString() } + additionalParams

            println("Starting consumer using the following config:")
            println(kafkaConfigMap)
            println()

            println("Setting up listeners")
            println("Listening on topics: (${allTopics.joinToString(", ")})")
            val consumer = KafkaConsumer<String, String>(kafkaConfigMap)
            // Assigns only partition 0 of each topic and does so manually, without any group
            // rebalance, so records on other partitions are never read.
            consumer.assign(allTopics.map { TopicPartition(it, 0) })
            consumer.poll(Duration.ofMillis(0))
            // Rewinds every assigned partition; otherwise the consumer keeps the position it got
            // from the group's committed offsets or its reset policy.
            if (readTopicsFromBeginning) {
                for (partition in consumer.assignment()) {
                    consumer.seekToBeginning(listOf(partition))
                }
            }
            // If anything before this line throws, the thread ends, the flag stays false and
            // waitForAllTopicsToBeCreated keeps waiting.
            allTopicCreated = true
            // Only interrupt exceptions end the loop quietly. Any other exception ends the
            // subscriber thread with its message on the console, including the trial warning
            // thrown when the message limit is reached.
            try {
                handleMessages(kafkaClient, topicsInSpecifications, consumer, readTopicsFromBeginning, monitorUnknownTopics)
            } catch (e: InterruptedException) {
                println("Subscriber thread shutdown")
            } catch (e: InterruptException) {
                println("Subscriber thread shutdown")
            } catch (e: Exception) {
                println(e.message)
            } finally {
                // Failures while closing are ignored so the thread can still finish.
                runCatching { consumer.close() }
            }
        }
        t.start()
        subscriberThread = t
        return KafkaSubscriber(t)
    }

    /**
     * Loops until an exception ends it. When monitoring is on, each pass asks the broker for its
     * topics, reassigns the consumer if new unknown ones appear, and then polls for up to 100 ms,
     * checking the message limit before handling each record.
     */
    private fun handleMessages(
        kafkaClient: KafkaClient,
        topicsInSpecifications: List<String>,
        consumer: KafkaConsumer<String, String>,
        readTopicsFromBeginning: Boolean,
        monitorUnknownTopics: Boolean
    ) {
        while (true) {
            if (monitorUnknownTopics) {
                val topicsCurrentlyInKafka = kafkaClient.listTopics()
                val unknownTopics = identifyUnrecognizedTopics(topicsCurrentlyInKafka, topics)
                // For example, if the broker has a, b and x while the specs name a and b, the
                // first pass finds x as new; on later passes x has already been seen, so nothing
                // changes.
                val newfoundUnknownTopics = unknownTopics - previouslySeenUnknownTopics.toSet()
                if (newfoundUnknownTopics.isNotEmpty()) {
                    println("Found unknown topics: (${newfoundUnknownTopics.joinToString(", ")}), which are not present in any specification")
                    watchAllTopics(topicsInSpecifications, newfoundUnknownTopics, consumer, readTopicsFromBeginning)
                    previouslySeenUnknownTopics.addAll(newfoundUnknownTopics)
                    println(previouslySeenUnknownTopics)
                }
            }

            consumer.poll(Duration.ofMillis(100)).forEach { record ->
                checkIfMessageLimitIsExceeded()
                val message = KafkaMessage(record)
                handleKafkaMessage(message)
            }
        }
    }

    /**
     * assign replaces the whole assignment, so the list has to hold the spec topics, the new
     * unknown ones and the unknown ones found earlier; the caller adds the new ones to
     * previouslySeenUnknownTopics only after this returns.
     */
    private fun watchAllTopics(
        topicsInSpecifications: List<String>,
        newfoundUnknownTopics: Set<String>,
        consumer: KafkaConsumer<String, String>,
        readTopicsFromBeginning: Boolean
    ) {
        val knownTopicPartitions = topicsInSpecifications.map { TopicPartition(it, 0) }
        val newUnknownTopicsPartitions = newfoundUnknownTopics.map { TopicPartition(it, 0) }
        val previouslySeenUnknownTopicPartitions = previouslySeenUnknownTopics.map { TopicPartition(it, 0) }
        consumer.assign(knownTopicPartitions + newUnknownTopicsPartitions + previouslySeenUnknownTopicPartitions)
        // Records already fetched for the partitions kept can come back from this poll; they are
        // handled like any other.
        consumer.poll(Duration.ofMillis(0)).forEach { record ->
            checkIfMessageLimitIsExceeded()
            handleKafkaMessage(KafkaMessage(record))
        }

        // Only the new partitions are rewound; partitions that were already assigned keep their
        // positions.
        if (readTopicsFromBeginning) {
            for (partition in newUnknownTopicsPartitions) {
                consumer.seekToBeginning(listOf(partition))
            }
        }
    }

    /**
     * Messages on topics already marked unknown are counted and logged, but never validated or
     * stored as valid or invalid. Every other message, including one on a topic outside the specs
     * when monitoring is off, goes through schema validation. Every message is then added to the
     * history if subscribe has created it.
     */
    fun handleKafkaMessage(
        message: KafkaMessage
    ) {
        val isUnknownTopic = previouslySeenUnknownTopics.any { it == message.topic }

        if (isUnknownTopic) {
            incrementTopicCount(message.topic)
            println(
                "Ralraro received a message on an unknown topic: '${message.topic}' with Key = ${message.key}, Value = ${message.value}, Headers = ${message.headersAsJSONStringWithoutIndentation()}"
            )
        } else {
            println(
                "Ralraro received a message on topic: '${message.topic}' with Key = ${message.key}, Value = ${message.value}, Headers = ${message.headersAsJSONStringWithoutIndentation()}"
            )
            validateMessageSchemaAndStoreIfValid(message)
        }
        _messageHistory?.add(message)
    }

    /**
     * Polls every 500 ms with no timeout, so it returns only once the flag is set or the thread is
     * interrupted.
     */
    @Throws(InterruptedException::class)
    fun waitForAllTopicsToBeCreated() {
        while (!allTopicCreated) {
            Thread.sleep(500)
        }
    }

    /**
     * Looks for a publish schema first and falls back to a subscribe schema. With neither, the
     * message is printed and stored nowhere, so it is neither valid nor invalid. A parse failure
     * and a match failure both store an invalid entry with their reason; only a match adds the
     * message to the valid list and increments the topic's count.
     */
    fun validateMessageSchemaAndStoreIfValid(message: KafkaMessage) {
        val (messagePattern, resolver) = (asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(message.topic, "publish") }.firstOrNull()
            ?: asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(message.topic, "subscribe") }.firstOrNull()
            ?: return println("Could not find a message schema for topic ${message.topic}")
                )

        val value = try {
            messagePattern.parse(MessageData(message.value, message.headersAsJsonString()), resolver)
        } catch (e: Throwable) {
            println("Error parsing message: $message")
            println(exceptionCauseMessage(e))
            _invalidMessages.add(KafkaMessageError(message, exceptionCauseMessage(e)))
            return
        }

        val result = messagePattern.matches(value, resolver).breadCrumb(message.topic)

        if (result is Result.Failure) {
            println("Error validating message: $message")
            println(result.reportString())
            _invalidMessages.add(KafkaMessageError(message, result.reportString()))
        } else {
            _validMessages.add(message)
            incrementTopicCount(message.topic)
        }
    }

    /**
     * Synchronized so the read and the write of a count happen as one step, which the concurrent
     * map alone would not guarantee when callers and the subscriber thread increment the same
     * topic.
     */
    @Synchronized
    private fun incrementTopicCount(topic: String) {
        _topicMessageCounts[topic] = (_topicMessageCounts[topic] ?: 0) + 1
    }

    /**
     * Deletes the whole directory at kafkaLogDir and ignores the result of the deletion.
     */
    fun cleanupLogDir() {
        val logDir = File(kafkaLogDir)
        if (logDir.exists()) {
            logDir.deleteRecursively()
        }
    }

    /**
     * With verify on, it waits for as many messages in the history as the expectations add up to,
     * on any topic and valid or not; expectations of 2 and 3 mean waiting for 5 messages for up to
     * 10000 ms. Shutdown comes after verification and interrupts the subscriber without joining
     * it. The limit warning can be added to the errors without changing the success flag.
     */
    fun stop(verify: Boolean = true, verifyTimeoutInMilliSeconds: Int = 10000): VerificationResult {
        val verificationResult: VerificationResult =
            if (verify) {
                val msgCount = _expectations.fold(0) { acc, expectation -> acc + expectation.count }
                awaitMessages(msgCount, verifyTimeoutInMilliSeconds)
                verifyExpectations()
            }
            else VerificationResult(false, listOf("Verification not performed"))

        shutdownSubscriber()
        stopApiServer()
        kafka?.shutdown()
        kafka?.awaitShutdown()
        runCatching { zkServer?.close() }
        return VerificationResult(verificationResult.success, getVerificationResultErrors(verificationResult))
    }

    /**
     * The warning goes first when the limit check throws; when the check passes, it also
     * increments noOfMessages.
     */
    private fun getVerificationResultErrors(verificationResult: VerificationResult): List<String> {
        return mutableListOf<String>().apply {
            runCatching { checkIfMessageLimitIsExceeded() }.onFailure { add(messageLimitExceededMessage()) }
            addAll(verificationResult.errors)
        }
    }

    /**
     * Interrupting makes the consumer's poll or sleep throw, which the subscriber thread treats as
     * shutdown before closing the consumer.
     */
    fun shutdownSubscriber() {
        subscriberThread?.interrupt()
    }

    fun printState() {
        println("Valid Messages")
        this.validMessages.forEach(::println)
        println()
        println("Invalid Messages")
        this.invalidMessages.forEach(::println)
    }

    /**
     * The message counter and allTopicCreated are kept. Topics marked unknown stay assigned to the
     * consumer, so until the next monitoring pass marks them again their messages go through
     * schema lookup and are dropped for lack of a schema.
     */
    fun clearState() {
        this._messageHistory?.clear()
        this._validMessages.clear()
        this._invalidMessages.clear()
        this._expectations.clear()
        this._topicMessageCounts.clear()
        this.previouslySeenUnknownTopics.clear()
    }

    /**
     * Counts every message in the history and adds 100 to the elapsed time per sleep, so a timeout
     * of 250 allows three sleeps; it returns quietly whether or not the count was reached.
     */
    fun awaitMessages(count: Int = 1, timeout: Int = 10000) {
        var timeElapsed = 0

        while(messageHistory.size < count && timeElapsed < timeout) {
            Thread.sleep(100)
            timeElapsed += 100
        }
    }

    /**
     * Throws for a topic outside the specs. A message counts only if it is on the topic and has
     * every given header with an equal value, so an empty header map matches all messages on that
     * topic.
     */
    fun awaitMessages(waitTopic: String, count: Int = 1, timeout: Int = 10000, headers: Map<String, String> = emptyMap()) {
        if (topics.none { it.keys.contains(waitTopic) })
            throw ContractException("Cannot wait for messages on topic: $waitTopic as it is not defined in any specification")

        var timeElapsed = 0
        var topicMessages = messageHistory
            .filter { it.topic == waitTopic && it.containsHeaders(headers) }

        while(topicMessages.size < count && timeElapsed < timeout) {
            Thread.sleep(100)
            timeElapsed += 100
            topicMessages = messageHistory
                .filter { it.topic == waitTopic && it.containsHeaders(headers) }
        }
    }

    /**
     * If any expectation names a topic outside the specs, the whole list is rejected and the
     * current expectations stay as they were; otherwise the list replaces them.
     */
    fun setExpectations(expectations: List<Expectation>) {
        val allKnownTopics = topics.flatMap { it.keys }

        val invalidTopics = expectations.map { it.topic }.filter { it !in allKnownTopics}

        if(invalidTopics.isNotEmpty())
            throw ContractException("The following topics (${invalidTopics.joinToString { it }}) were not found in any specification")

        _expectations = expectations.toMutableList()
    }

    /**
     * Hands the current expectations, messages and counts to a Verifier and returns its result.
     */
    fun verifyExpectations(failIfMessagesFoundOnUnknownTopics: Boolean = true): VerificationResult {
        return Verifier(
            expectations = _expectations,
            validMessages = validMessages,
            topicMessageCounts = _topicMessageCounts,
            invalidMessages = invalidMessages,
            topicsInSpecs = topicsInSpecs,
            failIfMessagesFoundOnUnknownTopics = failIfMessagesFoundOnUnknownTopics
        ).result()
    }

    /**
     * Uses only the topic's publish schema and throws when there is none. The expected value is
     * parsed once, and each stored valid message on the topic is parsed into a typed value and
     * matched against it, returning true on the first match; headers play no part in this.
     */
    fun checkIfMessageReceived(message: KafkaMessage): Boolean {
        // Parse the message into a MessagePattern
        val topicToVerify = message.topic
        val (messagePattern, resolver) =
            asyncFeatures.mapNotNull { it.findMessagePatternAndResolver(topicToVerify, "publish") }.firstOrNull() ?: throw ContractException("Could not find topic $topicToVerify")
        val parsedMessageBody = messagePattern.parse(MessageData(message.value), resolver)

        println("Message received for verification with topic: ${message.topic}, key: ${message.key}, value:${message.value}")

        // Filter messages by topic and parse them into MessagePattern objects
        return validMessages
            .filter { it.topic == topicToVerify }
            .any { verificationActualMessage ->
                // Parse each message from the stream
                val parsedMessageFromValidMessages =
                    messagePattern.parseToType(MessageData(verificationActualMessage.value), resolver)

                // Match each parsed message with the expected message pattern
                when(parsedMessageFromValidMessages.matches(parsedMessageBody, resolver)) {
                    is Result.Success -> {true}
                    is Result.Failure -> {false}
                }
            }
    }

    /**
     * Fixed at 10, so the limit check is always active.
     */
    private fun getMessageLimit(): Int {
        return 10
    }

    /**
     * Throws once the count equals the limit and increments otherwise; with a limit of 10, calls
     * one through ten pass, the eleventh throws, and the count stays at 10, so every later call
     * throws too.
     */
    private fun checkIfMessageLimitIsExceeded() {
        if (messageLimit >= 0 && noOfMessages == messageLimit) {
            throw Exception(messageLimitExceededMessage())
        }
        noOfMessages++
    }

    /**
     * Built with the current limit; the subscriber thread prints it, trigger throws it, and stop
     * prepends it to its errors.
     */
    private fun messageLimitExceededMessage() = """
                WARNING: You are currently using a trial version of Ralraro Kafka and have exceeded the trial limit of $messageLimit messages. 
                Please visit the https://vendor.example/pricing/ page to see the available plans and upgrade.
                
                
            """.trimIndent()
}

/**
 * Works as a set difference: broker topics a, b and x against spec topics a and b give {x};
 * duplicates collapse.
 */
fun identifyUnrecognizedTopics(
    currentTopics: List<String>, specTopics: List<Map<String, ChannelPattern>>
): Set<String> {
    return currentTopics.toSet().minus(specTopics.flatMap { it.keys }.toSet())
}


/**
 * Each given pair must be present with an equal value, so a missing key fails and an empty map
 * always passes.
 */
fun containsHeaders(kafkaMessage: KafkaMessage, headers: Map<String, String>): Boolean {
    return headers.all { (key, value) -> kafkaMessage.headers[key] == value }
}

/**
 * Gets its own JVM name because it would otherwise compile to the same signature as the top-level
 * containsHeaders taking a message and a map.
 */
@JvmName("messageContainsHeaders")
fun KafkaMessage.containsHeaders(headers: Map<String, String>): Boolean = containsHeaders(this, headers)

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"
