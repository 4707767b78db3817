/*
 * Talks to the Kafka cluster at bootstrapServers: admin calls create, list and delete topics,
 * produce sends one string record, and consume reads a partition back from its start. Each method
 * opens and closes its own admin, producer or consumer client, so calls share no connection state
 * and need no set order. Records are written to and read from partition 0 only. executeTest, the
 * KafkaTestExecutor entry point, logs the message and passes it to produce.
 */
package io.ralraro.kafka.mock

import java.time.Duration
import java.util.Properties
import java.util.concurrent.TimeUnit

import org.apache.kafka.clients.CommonClientConfigs
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Callback
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer

/**
 * When verifyReceipt is false (the default), produce sends without asking for or reporting any
 * acknowledgement.
 */
class KafkaClient(private val bootstrapServers: String, private val verifyReceipt: Boolean = false) :
    KafkaTestExecutor {
    fun createTopic(topic: String) {
        val props = Properties()
        props[CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        val adminClient = AdminClient.create(props)

        // The topic gets one partition and replication factor 1, which fits produce and consume
        // using partition 0 only.
        val newTopic = NewTopic(topic, 1, 1.toShort())

        // Any Throwable from the blocking get() is caught and printed with the same message, so
        // creation errors never reach the caller.
        try {
            adminClient.createTopics(listOf(newTopic)).all().get()
        } catch (t: Throwable) {
            println("Topic " + topic + " already exists")
        }

        adminClient.close()
    }

    fun listTopics(): List<String> {
        val props = Properties()
        props[CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        val adminClient = AdminClient.create(props)
        val listTopics = adminClient.listTopics()
        adminClient.close()
        return listTopics.names().get().toList()
    }

    fun produce(message: KafkaMessage) {
        val props = Properties()
        props[CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        props[ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG] = StringSerializer::class.java.canonicalName
        props[ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG] = StringSerializer::class.java.canonicalName
        // acks=all waits for every in-sync replica and linger 0 sends at once. The delivery
        // timeout must be at least the request timeout plus linger (4000 + 0 ≤ 5000), which holds
        // here.
        if (verifyReceipt) {
            props[ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG] = "4000"
            props[ProducerConfig.LINGER_MS_CONFIG] = "0"
            props[ProducerConfig.ACKS_CONFIG] = "all"
            props[ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG] = "5000"
        }

        // use closes the producer when the block ends, and KafkaProducer.close waits for records
        // already sent. The send below therefore finishes, and its callback runs, before produce
        // returns.
        KafkaProducer<String, String>(
            props
        ).use { producer ->
            val messageHeaders = message.headers.map {
                // Kotlin's toByteArray encodes as UTF-8, matching the decoding in
                // extractHeadersAsMap.
                RecordHeader(it.key, it.value.toByteArray())
            }
            // A null key is sent as the empty string, and both branches fix the partition at 0.
            val producerRecord: ProducerRecord<String, String> = if (message.key != null)
                ProducerRecord(
                    message.topic,
                    0,
                    message.key,
                    message.value,
                    messageHeaders
                )
            else
                ProducerRecord(
                    message.topic,
                    0,
                    "",
                    message.value,
                    messageHeaders
                )

            if(verifyReceipt) {
                producer.send(producerRecord, Callback { metadata, exception ->
                    if (exception != null) {
                        System.err.println("Error sending message: " + exception.message)
                    } else {
                        println("Message acknowledged. Offset: " + metadata.offset())
                    }
                })
            } else {
                producer.send(producerRecord)
            }
        }
    }

    /**
     * Returns only what one poll of up to 1000 ms yields from partition 0, so a large topic may
     * come back partly read.
     */
    fun consume(topic: String): List<KafkaMessage> {
        val props = Properties()
        props[CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        props[ConsumerConfig.GROUP_ID_CONFIG] = "test-group"
        props[ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG] = StringDeserializer::class.java.name
        props[ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG] = StringDeserializer::class.java.name
        props[ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG] = "true"

        val consumer = KafkaConsumer<String, String>(props)
        // assign, unlike subscribe, joins no group rebalance, so the group id matters only for
        // offset commits.
        consumer.assign(listOf(TopicPartition(topic, 0)))

        consumer.poll(Duration.ofMillis(0))

        // Seeking to the beginning makes every call re-read from the earliest offset, whatever
        // offsets the group has committed.
        consumer.assignment().forEach {
            consumer.seekToBeginning(listOf(it))
        }

        val records = consumer.poll(Duration.ofMillis(1000))

        val messages = records.map { KafkaMessage(it) }

        consumer.close(Duration.ZERO)
        return messages
    }

    /**
     * timeout is in seconds. A failure or timeout is printed rather than thrown, and the admin
     * client is closed either way.
     */
    fun deleteTopics(topics: List<String>, timeout: Long = 10) {
        val props = Properties()
        props[CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG] = bootstrapServers
        val adminClient = AdminClient.create(props)

        println("Deleting topics: ${topics.joinToString()}")
        try {
            val deleteTopicsResult = adminClient.deleteTopics(topics)
            deleteTopicsResult.all().get(timeout, TimeUnit.SECONDS)
            println("Topics deleted successfully.")
        } catch (e: Exception) {
            println("Failed to delete topics: ${e.message}")
        } finally {
            adminClient.close()
        }
    }

    /**
     * Because this delegates to produce, verifyReceipt also governs test sends.
     */
    override fun executeTest(kafkaMessage: KafkaMessage) {
        println("Executing test for topic: ${kafkaMessage.topic} with message body: ${kafkaMessage.value}")
        println()
        produce(kafkaMessage)
    }
}
