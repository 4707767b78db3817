/*
 * Wraps a Kafka AdminClient configured from the bootstrap servers merged with the adminProps.
 * Topic creation first lists existing topic names and creates only the requested ones that are
 * missing. The availability check and topic listing use bounded waits of 10 and 2 seconds. Message
 * counts are derived from partition offsets through a short-lived KafkaConsumer with a random
 * group id, and close waits up to 5 seconds for the admin client.
 */
package io.ralraro.async.admin

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.config2.AsyncClientServerConfig
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.admin.ListTopicsOptions
import org.apache.kafka.clients.admin.NewTopic
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.errors.TopicExistsException
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import org.apache.kafka.common.serialization.StringDeserializer
import java.time.Duration
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class KafkaAdminClient(
    private val bootstrapServers: String,
    private val executionMode: ExecutionMode,
    override val settings: AsyncClientServerConfig
) : BrokerAdmin {

    /**
     * adminProps is on the right of the map plus, so any key it holds, including
     * bootstrap.servers, replaces the value on the left; the merged map is logged at debug level.
     */
    private val adminClient: AdminClient = AdminClient.create(
        (mapOf("bootstrap.servers" to bootstrapServers) + settings.adminProps).also { adminProperties ->
            debugLogWithTag("kafka admin properties: $adminProperties", executionMode)
        })

    override fun createTopicsIfNotExist(topics: List<String>, partitions: Int, replicationFactor: Short) {
        try {
            // If listing fails, this is an empty set, so creation is attempted for every requested
            // topic and any TopicExistsException is then tolerated below.
            val existingTopics: Set<String> = listExistingTopics()
            if (existingTopics.isNotEmpty()) {
                // existingTopics holds every topic on the cluster, not just the requested ones.
                consoleLogWithTag("These topics already exist, hence skipping the creation of the same: ${existingTopics.joinToString(", ")}", executionMode)
            }
            val newTopics = topics.filter { it !in existingTopics }
            if (newTopics.isEmpty()) {
                consoleLogWithTag("All topics already exist. No new topics created.", executionMode)
                return
            }

            val topicsToCreate = newTopics.map { NewTopic(it, partitions, replicationFactor) }
            // all() fails if any single topic fails, so other topics in the batch may still have
            // been created; a timeout after 5 seconds reaches the generic catch and is rethrown.
            adminClient.createTopics(topicsToCreate).all().get(5, TimeUnit.SECONDS)
            consoleLogWithTag("Topics created successfully: ${newTopics.joinToString(", ")}", executionMode)
        } catch (e: ExecutionException) {
            // Only a wrapped TopicExistsException is tolerated; every other cause is logged,
            // printed and rethrown.
            if (e.cause !is TopicExistsException) {
                consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
                e.printStackTrace()
                throw e
            } else {
                consoleLogWithTag("Some topics already exist: ${e.message}", executionMode)
            }
        } catch (e: TopicExistsException) {
            consoleLogWithTag("Some topics already exist: ${e.message}", executionMode)
        } catch (e: Exception) {
            consoleLogWithTag("Error creating topics: ${e.message}", executionMode)
            e.printStackTrace()
            throw e
        }
    }


    override fun isAvailable(): Boolean {
        return try {
            // Listing topic names with a 10 second timeout is the probe; any failure, including a
            // timeout, returns false.
            adminClient.listTopics().names().get(10, TimeUnit.SECONDS)
            consoleLogWithTag("Kafka server is running at the specified bootstrap servers.", executionMode)
            true
        } catch (e: Exception) {
            consoleLogWithTag("Unable to connect to Kafka server: ${e.message}", executionMode)
            false
        }
    }

    /**
     * Counts cover internal topics too; each count is the sum over partitions of end minus
     * beginning offset, e.g. partitions spanning offsets 10 to 25 and 0 to 5 give 15 + 5 = 20.
     */
    override fun getQueueMessageCounts(): Map<String, Int> {
        return try {
            adminClient.let { admin ->
                val topics = admin.listTopics(ListTopicsOptions().listInternal(true)).names().get()

                KafkaConsumer<String, ByteArray>(buildConsumerProperties()).use { consumer ->
                    topics.associateWith { topic ->
                        val tps = consumer.partitionsFor(topic).map { partition -> TopicPartition(partition.topic(), partition.partition()) }
                        val beginningOffsets = consumer.beginningOffsets(tps)
                        val endOffsets = consumer.endOffsets(tps)
                        // A partition missing from either offset map counts that side as 0.
                        tps.sumOf { partition -> (endOffsets[partition] ?: 0L) - (beginningOffsets[partition] ?: 0L) }
                    }.mapValues { it.value.toInt() }
                }
            }
        } catch (errored: Throwable) {
            // Any Throwable, including one from the untimed listTopics get, yields an empty map
            // without logging.
            emptyMap()
        }
    }

    override fun close() {
        try {
            // Waits at most 5 seconds; errors are logged at debug level and not thrown.
            adminClient.close(Duration.ofSeconds(5))
        } catch (e: Exception) {
            debugLogWithTag("Error closing Kafka Admin Client: ${e.message}", executionMode)
        }
    }

    private fun listExistingTopics(): Set<String> {
        return try {
            adminClient.listTopics()
                .names()
                .get(2, TimeUnit.SECONDS)
        } catch (e: Throwable) {
            // Any failure, including the 2 second timeout, is logged and turned into an empty set.
            consoleLogWithTag("Some error occurred while finding existing topics: ${e.message}", executionMode)
            e.printStackTrace()
            consoleLogWithTag("Hence, assuming no topics exist..", executionMode)
            emptySet()
        }
    }

    private fun buildConsumerProperties(): Properties {
        return Properties().apply {
            put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer::class.qualifiedName)
            put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer::class.qualifiedName)
            put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers)
            // A fresh random group id on each call means no committed offsets are shared between
            // calls.
            put(ConsumerConfig.GROUP_ID_CONFIG, "ralraro-${executionMode.name}-admin-groupId-${UUID.randomUUID()}")
            put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true")
            put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest")
            put(ConsumerConfig.CLIENT_ID_CONFIG, "ralraro-${executionMode.name}-admin-clientId")
            // consumerProps are applied last, so they override every default above, including the
            // bootstrap servers and group id.
            putAll(settings.clientOrDefault.consumerProps)
        }
    }
}
