package io.ralraro.async.models

import org.apache.kafka.common.header.Headers

/**
 * Header values are decoded as UTF-8; for duplicate keys the last value wins.
 */
fun extractHeadersAsMap(headers: Headers): Map<String, String> =
    if (!headers.iterator().hasNext()) emptyMap()
    else headers.associate { it.key() to (it.value()?.let { value -> String(value, Charsets.UTF_8) } ?: "") }
