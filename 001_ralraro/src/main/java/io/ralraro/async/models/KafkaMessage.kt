package io.ralraro.async.models

import org.apache.kafka.clients.consumer.ConsumerRecord

data class KafkaMessage(val topic: String, val payload: String, val headers: Map<String, String> = emptyMap()) {
    /**
     * Header values are decoded as UTF-8; the record key is not kept.
     */
    constructor(message: ConsumerRecord<String, String>) : this(
        topic = message.topic(),
        payload = message.value(),
        headers = extractHeadersAsMap(message.headers())
    )
}
