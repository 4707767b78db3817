/*
 * Wraps Kafka admin, producer and consumer access for one broker given by host and port. Every
 * admin operation creates its own AdminClient and closes it before returning. Publishing wraps the
 * payload in a KafkaMessage and sends it through a producer built for that one message, with
 * stricter delivery settings when verifyReceipt is true. subscribe starts a background thread that
 * replays partition 0 of each topic from the beginning into a callback until shutdownSubscriber
 * interrupts it. The unconsumed-message check compares a consumer group's committed offsets, with
 * the group id read from a system property, against each partition's latest offset.
 */
package io.ralraro.async.client

import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.utils.CONSUMER_GROUP_ID
import io.ralraro.async.utils.consoleErrPrintlnWithTag
import io.ralraro.async.utils.consoleLogWithTag
import io.ralraro.core.pattern.parsedJSON
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.admin.OffsetSpec
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.StringDeserializer
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.Properties
import java.util.concurrent.TimeUnit

class KafkaClient(
    private val kafkaHost: String,
    private val kafkaPort: Int,
    private val verifyReceipt: Boolean = true
) {
    /**
     * Shared by all three property sets, e.g. host "localhost" and port 9092 give
     * "localhost:9092".
     */
    private val bootstrapServers = "$kafkaHost:$kafkaPort"

    private val producerProps = Properties().apply {
        put("bootstrap.servers", bootstrapServers)
        put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
        put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
    }

    private val adminClientProps = Properties().apply {
        put("bootstrap.servers", bootstrapServers)
    }

    /**
     * Starts from a copy of the base producer settings. acks=all waits for every in-sync replica,
     * and linger 0 sends without batching delay. The 5000 ms delivery timeout must be at least
     * linger plus request timeout (0 + 4000) or Kafka rejects the config.
     */
    private val verifyReceiptBasedProducerProps = Properties().apply {
        putAll(producerProps)
        put("request.timeout.ms", "4000")
        put("linger.ms", "0")
        put("acks", "all")
        put("delivery.timeout.ms", "5000")
    }

    /**
     * Overwritten by each subscribe call, so shutdownSubscriber only interrupts the most recently
     * started thread.
     */
    private var subscriberThread: Thread? = null

    fun createTopic(topic: String) {
        val adminClient = AdminClient.create(adminClientProps)

        // One partition and replication factor 1; produce and subscribe also work only with
        // partition 0.
        val newTopic = NewTopic(topic, 1, 1.toShort())

        try {
            adminClient.createTopics(Collections.singleton(newTopic)).all().get()
        } catch (e: Throwable) {
            consoleLogWithTag("Topic $topic already exists")
        }

        adminClient.close()
    }

    // True when a broker answers within 5 seconds.
    fun isKafkaServerRunning(): Boolean {
        val adminClient = AdminClient.create(adminClientProps)
        return try {
            adminClient.describeCluster().nodes().get(5, TimeUnit.SECONDS).isNotEmpty()
        } catch (e: Exception) {
            false
        } finally {
            // A zero timeout closes the client without waiting for outstanding requests.
            adminClient.close(Duration.ZERO)
        }
    }

    fun createTopics(topicNames: List<String>) {
        // Each topic is created through its own AdminClient instance.
        topicNames.forEach(::createTopic)
    }

    fun listTopics(): List<String> {
        val adminClient = AdminClient.create(adminClientProps)
        val listTopics = adminClient.listTopics()
        adminClient.close()
        return listTopics.names().get().toList()
    }

    /**
     * The timeout is in seconds; failures are logged and not rethrown.
     */
    fun deleteTopics(topics: List<String>, timeout: Long = 10) {
        val adminClient = AdminClient.create(adminClientProps)
        consoleLogWithTag("Deleting topics: ${topics.joinToString()}")

        try {
            val deleteTopicsResult = adminClient.deleteTopics(topics)
            deleteTopicsResult.all().get(timeout, TimeUnit.SECONDS)
            consoleLogWithTag("Topics deleted successfully.")
        } catch (e: Exception) {
            consoleLogWithTag("Failed to delete topics: ${e.message}")
        } finally {
            adminClient.close()
        }
    }

    fun checkIfAnyMessagesAreUnconsumed() {
        val adminClient = AdminClient.create(adminClientProps)

        val topicPartitions = getTopicPartitions(adminClient)
        val currentOffsets = getCurrentOffsets(adminClient)
        val latestOffsets = getLatestOffsets(adminClient, topicPartitions)

        // Only partitions with a committed offset in the group appear here, so nothing is reported
        // when the system property is unset.
        topicPartitions.forEach { partition ->
            val consumerOffset = currentOffsets[partition]?.offset() ?: 0L
            // A missing value counts as 0; e.g. latest 10 and committed 7 reports 3 unconsumed
            // messages.
            val latestOffset = latestOffsets[partition] ?: 0L
            if (consumerOffset < latestOffset) {
                consoleErrPrintlnWithTag("Partition ${partition.partition()} of ${partition.topic()} has ${latestOffset - consumerOffset} unconsumed messages.")
            }
        }

        adminClient.close()
    }

    private fun getCurrentOffsets(adminClient: AdminClient): Map<TopicPartition, OffsetAndMetadata> {
        // Without the group-id property there is nothing to look up, and the empty map makes every
        // consumer offset fall back to 0.
        val consumerGroupId = System.getProperty(CONSUMER_GROUP_ID) ?: return mutableMapOf()
        return adminClient.listConsumerGroupOffsets(consumerGroupId)
            .partitionsToOffsetAndMetadata().get()
    }

    private fun getLatestOffsets(adminClient: AdminClient, topicPartitions: Set<TopicPartition>): Map<TopicPartition, Long> {
        return adminClient.listOffsets(topicPartitions.associateWith { OffsetSpec.latest() })
            .all().get().mapValues { it.value.offset() }
    }

    private fun getTopicPartitions(adminClient: AdminClient): Set<TopicPartition> {
        val consumerGroupId = System.getProperty(CONSUMER_GROUP_ID) ?: return emptySet()

        // all() maps each group id to its partition offsets; the keys of all those maps are merged
        // into one set.
        val currentOffsets = adminClient.listConsumerGroupOffsets(consumerGroupId).all().get()

        return currentOffsets.values.flatMap { it.keys }.toSet()
    }

    fun subscribe(topics: List<String>, onMessageReception: (KafkaMessage) -> Unit) {
        subscriberThread = Thread {
            val kafkaConfigMap = mapOf(
                "key.deserializer" to StringDeserializer::class.qualifiedName!!,
                "value.deserializer" to StringDeserializer::class.qualifiedName!!,
                "bootstrap.servers" to bootstrapServers,
                "group.id" to "subscriber-test-group",
                "enable.auto.commit" to "true"

            )
            val consumer = KafkaConsumer<String, String>(kafkaConfigMap)

            // Manual assignment skips group rebalancing and reads only partition 0 of each topic.
            val topicPartitions = topics.map { topic -> TopicPartition(topic, 0) }
            consumer.assign(topicPartitions)

            // Polling only stops by an exception, e.g. when the thread is interrupted; the consumer
            // is closed then
            runCatching {
                // use closes the consumer when polling throws; runCatching then swallows the
                // exception so the thread ends quietly.
                consumer.use { pollAndHandleMessages(it, onMessageReception) }
            }
        }.also(Thread::start)
    }

    fun publishMessage(topic: String, payload: String, headers: Map<String, String> = emptyMap()) {
        val message = KafkaMessage(topic, payload, headers)
        produce(message)
    }

    /**
     * The output begins with a line separator, and each line ends with one. The payload is passed
     * through parsedJSON and rendered with toStringLiteral.
     */
    fun prettyPrintedMessage(payload: String, withTimestamp: Boolean = true): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(System.lineSeparator())
        if (withTimestamp) {
            stringBuilder.append("Timestamp: ${Instant.now()}")
            stringBuilder.append(System.lineSeparator())
        }
        stringBuilder.append("Payload: ${parsedJSON(payload).toStringLiteral()}")
        stringBuilder.append(System.lineSeparator())

        return stringBuilder.toString()
    }

    /**
     * Only sends an interrupt and does not join, so the thread may still be closing its consumer
     * after this returns.
     */
    fun shutdownSubscriber() {
        consoleLogWithTag("Subscriber thread shutdown")
        subscriberThread?.interrupt()
    }

    private fun pollAndHandleMessages(
        consumer: KafkaConsumer<String, String>,
        onMessageReception: (KafkaMessage) -> Unit,
    ) {
        // Seeking to the beginning makes every subscription replay all retained messages,
        // including ones already committed by the group.
        consumer.assignment().forEach { partition ->
            consumer.seekToBeginning(listOf(partition))
        }

        while (true) {
            // An interrupt makes poll throw, which is the only exit from this loop.
            val records = consumer.poll(Duration.ofMillis(100))
            records.forEach { record ->
                val message = KafkaMessage(record)
                onMessageReception(message)
            }
        }
    }

    private fun produce(message: KafkaMessage) {
        // A new producer is built for each message. Closing it at the end of use waits for pending
        // sends, so even unverified sends finish before produce returns.
        val props = if (verifyReceipt) verifyReceiptBasedProducerProps else producerProps
        KafkaProducer<String, String>(props).use { producer ->
            val messageHeaders = message.headers.map { (key, value) ->
                RecordHeader(key, value.toByteArray())
            }

            // Sent to partition 0 with an empty-string key, matching the single-partition topics.
            val producerRecord: ProducerRecord<String, String> = ProducerRecord(message.topic, 0, "", message.payload, messageHeaders)

            if (!verifyReceipt) {
                producer.send(producerRecord)
            } else {
                // The callback runs on the producer's I/O thread; because close waits for it, the
                // log line appears before produce returns.
                producer.send(producerRecord) { metadata, exception ->
                    if (exception != null) {
                        consoleErrPrintlnWithTag("Error sending message: ${exception.message}")
                    } else {
                        consoleLogWithTag("Message published successfully on topic - ${message.topic} : ${prettyPrintedMessage(message.payload, withTimestamp = false)}")
                    }
                }
            }
        }
    }
}
