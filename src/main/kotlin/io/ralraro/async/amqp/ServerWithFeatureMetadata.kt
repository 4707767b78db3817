/*
 * Pairs a server's protocol and host with its async feature metadata.
 */
package io.ralraro.async.amqp

import io.ralraro.async.pattern.AsyncFeatureMetadata

data class ServerWithFeatureMetadata(
    val protocol: String,
    val host: String,
    val featureMetadata: AsyncFeatureMetadata,
)
