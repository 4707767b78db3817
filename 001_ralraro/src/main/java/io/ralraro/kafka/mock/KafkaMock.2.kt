package io.ralraro.kafka.mock

import io.ralraro.kafka.mock.patterns.ChannelPattern

fun identifyUnrecognizedTopics(
    currentTopics: List<String>, specTopics: List<Map<String, ChannelPattern>>
): Set<String> {
    return currentTopics.toSet().minus(specTopics.flatMap { it.keys }.toSet())
}


fun containsHeaders(kafkaMessage: KafkaMessage, headers: Map<String, String>): Boolean {
    // An empty headers map matches every message, and a header missing from the message never
    // equals an expected value.
    return headers.all { (key, value) -> kafkaMessage.headers[key] == value }
}

const val EXTENDED_SCHEMA = "EXTENDED_SCHEMA"
