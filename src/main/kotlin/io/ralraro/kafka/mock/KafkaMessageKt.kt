@file:JvmName("KafkaMessageKt")

package io.ralraro.kafka.mock

import org.apache.kafka.common.header.Headers

fun extractHeadersAsMap(headers: Headers): Map<String, String> {
    // Header bytes are decoded as UTF-8. With duplicate keys, the last header wins, and no headers
    // gives an empty map.
    return headers.takeIf { it.iterator().hasNext() }?.associate { header ->
        val value = String(header.value(), Charsets.UTF_8)
        header.key() to value
    } ?: emptyMap()
}
