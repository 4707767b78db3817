package io.ralraro.async.admin

import io.ralraro.async.config2.AsyncClientServerConfig

/**
 * Abstraction over message broker administration operations.
 */
interface BrokerAdmin : AutoCloseable {

    /**
     * Implementations read broker-specific options such as credentials, region or queue names from
     * this object's adminCredentials map.
     */
    val settings: AsyncClientServerConfig

    /** Returns true if the broker is reachable. */
    fun isAvailable(): Boolean

    /** Returns the number of messages pending in each known queue. */
    fun getQueueMessageCounts(): Map<String, Int>

    /**
     * Creates the given [topics] if they do not already exist.
     *
     * @param topics    list of topic (or queue/exchange) names to create.
     * @param partitions number of partitions.
     * @param replication replication factor.
     */
    fun createTopicsIfNotExist(topics: List<String>, partitions: Int = 1, replication: Short = 1)
}
