/*
 * Publishes messages to Kafka topics and runs background subscriber threads that hand each
 * received record to a callback, reporting send outcomes as AsyncResult values. createClient
 * resolves the message, lets the operation's message pattern choose a binary or record payload,
 * and passes it to produce, which builds a record, sends it with a fresh producer and blocks until
 * the broker answers. startListening starts a thread that runs consumeLoop and waits on a latch
 * that the thread counts down once offsets are positioned or setup has failed. The thread is then
 * tracked in subscriberThreads so that stop can interrupt and join it. Producer and consumer
 * properties start from built-in defaults, then take broker settings, then external config, and
 * later entries override earlier ones.
 */
package io.ralraro.async.amqp

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.config2.SchemaRegistryProps
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.RALRARO_KAFKA_SEEK_TO_BEGINNING
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.constants.newLine
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageResponse
import io.ralraro.async.message.MessageValue
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.ByteArraySerializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.joda.time.Instant

/**
 * brokerUrl becomes bootstrap.servers for every producer and consumer this client creates, and
 * schemaRegistryConfig decides which value serializer producers use.
 */
class KafkaClient(
    private val brokerUrl: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val logMessages: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    private val brokerSettings: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.KAFKA_PROTOCOL,
    private val schemaRegistryConfig: SchemaRegistryProps?,
) : AsyncClient {
    /**
     * Null when no registry config is given; a null or blank URL selects the byte-array serializer
     * and leaves schema.registry.url unset.
     */
    private val schemaRegistryUrl = schemaRegistryConfig?.url
    /**
     * Shared between the callers of startListening and stop; every read and write synchronizes on
     * the list itself.
     */
    private val subscriberThreads = mutableListOf<Thread>()

    override val clientSettings: AsyncClientServerConfig
        get() = brokerSettings

    private fun logBrokerUrl() {
        consoleLogWithTag("Using Kafka broker at: $brokerUrl", executionMode)
    }

    override fun createClient(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?,
    ): AsyncResult {
        logBrokerUrl()
        // Taken before message resolution, so the reported duration covers resolving, producer
        // setup and the blocking send.
        val startTime = Instant.now()
        // An explicitly passed message wins; otherwise the operation builds one through the
        // resolver.
        val messageValue = message ?: operation.resolveMessageValue(resolver)
        if (logMessages) consoleLogWithTag(
            "Sending a message on kafka topic '${operation.channelAddress}':\n${messageValue.toReport()}",
            executionMode,
        )

        return try {
            // Both payload kinds go through the same generic produce and differ only in the
            // payload type; any exception from parsing or sending reaches the catch below and
            // becomes a failed result instead of propagating.
            when (val response = operation.messagePattern.parseResponse(messageValue)) {
                is MessageResponse.BinaryPayload -> produce(operation, messageValue, response.payload())
                is MessageResponse.RecordPayload -> produce(operation, messageValue, response.payload())
            }
            AsyncResult(
                MessageResult.create(messageValue, Result.Success(), AsyncProtocol.KAFKA_PROTOCOL, operation.messagePattern),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        } catch (e: Exception) {
            val message = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                MessageResult.create(messageValue, Result.Failure(message), AsyncProtocol.KAFKA_PROTOCOL),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis,
            )
        }
    }

    override fun startListening(
        subscriberThreadName: String,
        executionMode: ExecutionMode,
        topic: String,
        subscriber: (MessageValue) -> Unit,
    ): Thread {
        logBrokerUrl()
        consoleLogWithTag("Subscribing to the topic: '$topic'...", executionMode)
        // The subscriber thread counts this down on every path: after offsets are positioned, or
        // when setup fails or is interrupted.
        val latch = CountDownLatch(1)
        val thread = Thread { runSubscriber(topic, subscriber, latch, executionMode) }
        thread.apply {
            // The handler only logs; it does not restart the subscriber.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
                logUncaughtException(executionMode, t, e)
            }
            start()
        }
        // Returns after at most 10 seconds and its result is ignored; fetchPartitions alone can
        // spend three 5-second waits plus 600 ms of sleeps, so the thread may still be starting
        // when this returns.
        latch.await(10, TimeUnit.SECONDS)
        // An extra fixed pause from timeoutConfig, applied even when the latch opened early.
        Thread.sleep(timeoutConfig.timeToWaitForSubscriberToBeReady)
        // Registered only after it has started, so stop can interrupt it.
        synchronized(subscriberThreads) { subscriberThreads.add(thread) }
        return thread
    }

    private fun runSubscriber(
        topic: String,
        subscriber: (MessageValue) -> Unit,
        latch: CountDownLatch,
        mode: ExecutionMode,
    ) {
        try {
            consumeLoop(topic, subscriber, latch)
        } catch (_: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
            latch.countDown()
        } catch (e: Throwable) {
            // An interrupt that surfaces inside the Kafka client arrives wrapped, with
            // InterruptedException as its cause, and is treated like a direct interrupt.
            if (e.cause is InterruptedException) {
                debugLogWithTag(
                    "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode
                )
                latch.countDown()
            } else {
                consoleLogWithTag("Failed to subscribe to the topic '$topic':$newLine${e.message}", mode)
                consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", mode)
                // Counting down here lets startListening return at once instead of waiting the
                // full 10 seconds; a second countDown on a latch already at zero has no effect.
                latch.countDown()
                debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
            }
        }
    }

    private fun logUncaughtException(mode: ExecutionMode, t: Thread, e: Throwable) =
        consoleLogWithTag("Uncaught exception in subscriber thread '${t.name}': ${e.message}", mode)

    /**
     * Does nothing when no subscriber is registered. All threads are interrupted first so they
     * wind down together, then each gets up to 2 seconds to finish, so three stuck threads cost
     * about 6 seconds. The list is cleared even when a thread is still alive, so that thread is no
     * longer tracked.
     */
    override fun stop() =
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} subscriber thread(s)...", executionMode)
                // First, interrupt all threads
                subscriberThreads.forEach { thread ->
                    try {
                        thread.interrupt()
                    } catch (_: Throwable) {
                    }
                }
                // Then wait for them to actually stop
                subscriberThreads.forEach { thread ->
                    try {
                        thread.join(2000) // Wait up to 2 seconds for each thread
                        if (thread.isAlive) {
                            debugLogWithTag("Warning: Subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                        }
                    } catch (_: Throwable) {
                    }
                }
                subscriberThreads.clear()
                debugLogWithTag("Subscriber threads shutdown complete", executionMode)
            }
        }

    /**
     * A new producer is created and closed for each message. future.get blocks until the broker
     * acknowledges or the send fails; a failure is logged and rethrown to createClient, which
     * turns it into a failed result.
     */
    fun <T> produce(
        operation: Operation,
        message: MessageValue,
        payload: T,
    ) {
        val record = buildRecord(operation.channelAddress, payload, message)
        val producer = KafkaProducer<String, T>(createProducerProperties())
        try {
            val future = producer.send(record) { metadata, exception ->
                onSendComplete(operation, metadata, exception)
            }

            future.get()
        } catch (e: Throwable) {
            consoleLogWithTag("Failed to send the message on the topic '${operation.channelAddress}': ${e.message}")
            throw e
        } finally {
            // Runs after success and failure alike, so the producer is always closed before
            // returning.
            producer.flush()
            producer.close()
        }
    }

    /**
     * Send callback: with an exception it logs and throws a ContractException carrying the tagged
     * message, otherwise it logs the publication.
     */
    private fun onSendComplete(
        operation: Operation,
        metadata: RecordMetadata?,
        e: Exception?,
    ) = if (e != null) {
        val message = e.message.orEmpty()
        val errorMessage = "Some error occurred while sending the message: $message"
        consoleLogWithTag(errorMessage, executionMode)
        throw ContractException(errorMessage.withTag(executionMode))
    } else {
        consoleLogWithTag("Message published successfully on topic '${operation.channelAddress}'", executionMode)
    }

    /**
     * Each header value is JSON-encoded, so the string a is sent as the bytes of "a" with its
     * quotes, and decode on the consumer side parses them back. The partition is fixed at 0
     * whatever the key is, and the record key is null when the message has none.
     */
    private fun <T> buildRecord(topic: String, payload: T, message: MessageValue): ProducerRecord<String, T> {
        val headers = message.headers.map { (k, v) -> RecordHeader(k, ObjectMapper().writeValueAsBytes(v)) }
        return ProducerRecord(topic, 0, message.key?.toStringLiteral(), payload, headers)
    }

    private fun consumeLoop(topic: String, subscriber: (MessageValue) -> Unit, latch: CountDownLatch) {
        val properties = createConsumerProperties()
        // Partitions are assigned by hand rather than through a group subscription, so no group
        // rebalancing takes place.
        KafkaConsumer<String, ByteArray>(properties).use { consumer ->
            val partitions = fetchPartitions(topic, consumer)
            consumer.assign(partitions)
            // The flag defaults to false, so a subscriber normally starts at the end of the topic.
            val seekToBeginning = Flags.getBooleanValue(RALRARO_KAFKA_SEEK_TO_BEGINNING, false)
            if (seekToBeginning) consumer.seekToBeginning(consumer.assignment()) else run {
                // The check reads the final merged properties, so an external "earliest" override
                // skips the seek to end.
                // seekToEnd is lazy: reading each position resolves it now, before the latch.
                if (properties["auto.offset.reset"] == "latest") {
                    consumer.seekToEnd(consumer.assignment())
                    consumer.assignment().forEach(consumer::position)
                }

                // Commits the positions just resolved, so the group's stored offsets start from
                // here.
                consumer.commitSync()
            }
            // Counted down only after positioning, so messages sent after the latch opens are not
            // skipped by a later lazy seek.
            latch.countDown()
            consoleLogWithTag("Subscriber started listening to '$topic'", executionMode)
            // Leaves only through an exception, usually an interrupt from stop; an empty poll adds
            // a 100 ms sleep before trying again.
            while (true) {
                val records = consumer.poll(java.time.Duration.ofMillis(100))
                if (records.isEmpty) {
                    Thread.sleep(100)
                    continue
                }
                records.forEach { record ->
                    val key = record.key()?.let { StringValue(it) }
                    subscriber(
                        MessageValue.create(
                            topic = record.topic(),
                            headers = headersToMap(record.headers()),
                            payload = BinaryValue(record.value()),
                            key = key,
                        )
                    )
                }
                // Commits after the whole batch has been handed to the subscriber; an exception
                // from the subscriber leaves the loop before this commit and ends the thread
                // through runSubscriber.
                consumer.commitSync()
            }
        }
    }

    /**
     * Makes three attempts, sleeping 100, 200 and 300 ms after failures 1, 2 and 3, then throws a
     * ContractException.
     */
    private fun fetchPartitions(
        topic: String,
        consumer: KafkaConsumer<String, ByteArray>,
    ): List<TopicPartition> {
        val partitionRetries = 3
        repeat(partitionRetries) { attempt ->
            try {
                consoleLogWithTag("Attempt ${attempt + 1}: Fetching partitions for '$topic'...", executionMode)
                // A null or empty partition list (no metadata for the topic yet) is retried like an
                // error, so the consumer never listens on no partitions.
                return consumer.partitionsFor(topic, java.time.Duration.ofSeconds(5))?.map { p ->
                    TopicPartition(p.topic(), p.partition())
                }.orEmpty().ifEmpty { throw ContractException("No partitions found for topic: $topic") }
            } catch (e: Exception) {
                consoleLogWithTag("Attempt ${attempt + 1}: Error fetching partitions for '$topic': ${e.message}", executionMode)
                Thread.sleep((100 * (attempt + 1)).toLong())
            }
        }
        consoleLogWithTag("Failed to fetch partitions for '$topic' after $partitionRetries attempts", executionMode)
        throw ContractException("No partitions found for topic: $topic".withTag(executionMode))
    }

    /**
     * With no registry URL the value serializer is ByteArraySerializer. With a URL and the
     * CONFLUENT kind it is the Confluent Avro serializer, loaded by name so the library is needed
     * only in that case. Any other kind keeps ByteArraySerializer but still passes the URL.
     */
    private fun createProducerProperties(): Properties {
        val producerProperties = Properties()
        val valueSerializer =
            if (schemaRegistryUrl.isNullOrBlank()) {
                ByteArraySerializer::class.qualifiedName
            } else {
                if (schemaRegistryConfig?.kind == SchemaRegistryKind.CONFLUENT) {
                    try {
                        Class.forName("io.confluent.kafka.serializers.KafkaAvroSerializer").name
                    } catch (e: ClassNotFoundException) {
                        throw IllegalStateException(
                            "Confluent Schema Registry requires the Confluent Kafka Avro Serializer library. " +
                                    "Please add the 'io.confluent:kafka-avro-serializer' dependency to your project.",
                            e
                        )
                    }
                } else {
                    ByteArraySerializer::class.qualifiedName
                }
            }

        producerProperties["bootstrap.servers"] = brokerUrl
        producerProperties["key.serializer"] = StringSerializer::class.qualifiedName
        producerProperties["value.serializer"] = valueSerializer
        // Bounds how long send and metadata lookups may block, at 30 seconds.
        producerProperties["max.block.ms"] = 30000
        if (!schemaRegistryUrl.isNullOrBlank()) {
            producerProperties["schema.registry.url"] = schemaRegistryUrl
        }

        // With map addition, admin props replace producer props that share a key; external
        // producer properties are applied last and override everything.
        val brokerSettingsMap = brokerSettings.clientOrDefault.producerProps + brokerSettings.adminProps
        producerProperties.putAll(brokerSettingsMap)
        producerProperties.putAll(externalConfig.producerProperties)
        debugLogWithTag("producer properties: $producerProperties", executionMode)
        return producerProperties
    }

    private fun createConsumerProperties(): Properties {
        val consumerProperties =
            Properties().apply {
                put("key.deserializer", StringDeserializer::class.qualifiedName)
                put("value.deserializer", ByteArrayDeserializer::class.qualifiedName)
                put("bootstrap.servers", brokerUrl)
                // A random UUID makes each consumer its own group, so offsets committed by one
                // subscriber never move another.
                put("group.id", "ralraro-${executionMode.name}-groupId-${UUID.randomUUID()}")
                put("enable.auto.commit", "true")
                // Only a default: consumeLoop checks the final merged value to decide whether to
                // seek to the end.
                put("auto.offset.reset", "latest")
                put("client.id", "ralraro-${executionMode.name}-clientId")
            }
        // Merged in the same order as the producer properties: defaults, then client consumer
        // props, then admin props, then external consumer properties.
        val brokerSettingsMap = brokerSettings.clientOrDefault.consumerProps + brokerSettings.adminProps
        consumerProperties.putAll(brokerSettingsMap)
        consumerProperties.putAll(externalConfig.consumerProperties)
        debugLogWithTag("consumer properties: $consumerProperties", executionMode)
        return consumerProperties
    }

    private fun headersToMap(headers: org.apache.kafka.common.header.Headers): Map<String, Any> {
        // A record without headers maps to an empty map.
        if (!headers.iterator().hasNext()) return emptyMap()
        // Keeps every header whose key and value can be read without an exception
        return headers.toList().filter {
            // Drops entries whose key or value is null. When a key repeats, associate keeps the
            // last value.
            runCatching { it.key() != null && it.value() != null }.getOrDefault(false)
        }.associate { it.key() to decode(it.value()) }
    }

    companion object {
        /**
         * Null or empty bytes give "". Otherwise JSON is tried first: the bytes of {"a":1} become
         * a Map and 42 becomes an Int, while hello is not valid JSON and comes back as the string
         * hello.
         */
        fun decode(bytes: ByteArray?): Any {
            if (bytes != null && bytes.isNotEmpty()) {
                // Falls back to plain text when the bytes are not valid JSON
                return try {
                    ObjectMapper().readValue(bytes, Any::class.java)
                } catch (jsonError: Throwable) {
                    try {
                        String(bytes, Charsets.UTF_8)
                    } catch (stringError: Throwable) {
                        System.err.println("[KafkaClient] Failed to convert ByteArray to value: ${stringError.message}")
                        throw IllegalArgumentException(
                            "Failed to convert ByteArray to value. JSON error: ${jsonError.message}, String error: ${stringError.message}",
                            stringError
                        )
                    }
                }
            }
            return ""
        }
    }
}
