/*
 * Groups one server and its feature metadata with a deduplicated set of topic names.
 */
package io.ralraro.async.amqp

data class ServerWithTopics(
    val server: ServerWithFeatureMetadata,
    val topics: Set<String>,
)
