/*
 * Checks how KafkaMessage is built from a consumer record and how its headers are read and
 * compared. Header bytes become text, JSON object header values are parsed into maps, and equalTo
 * matches topic, payload and the headers of the message it is called on.
 */
package io.ralraro.async.models

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.common.header.internals.RecordHeaders
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test

class KafkaMessageHeadersTest {
    @Test
    fun `a received record keeps its headers as UTF-8 text, a null header value as empty text, the last of a repeated key`() {
        // corr appears twice, the first time with a non-ASCII UTF-8 value, and empty has a null
        // value.
        val headers = RecordHeaders(listOf(
            RecordHeader("corr", "é1".toByteArray(Charsets.UTF_8)),
            RecordHeader("empty", null as ByteArray?),
            RecordHeader("corr", "c2".toByteArray())
        ))
        // Key, partition, offset and timestamp play no part, because the expected message is built
        // from topic, value and headers alone.
        val record = ConsumerRecord("orders", 0, 0L, 0L, org.apache.kafka.common.record.TimestampType.CREATE_TIME, 0, 0, "k", """{"id":1}""", headers, java.util.Optional.empty())

        assertThat(KafkaMessage(record)).isEqualTo(KafkaMessage("orders", """{"id":1}""", mapOf("corr" to "c2", "empty" to "")))
    }

    @Test
    fun `parsedHeaders reads a JSON object header as a map and leaves other values as text`() {
        val message = KafkaMessage("orders", "{}", mapOf("meta" to """{"a": 1}""", "list" to "[1]", "corr" to "c1"))

        // Only an object is parsed: "[1]" is valid JSON but stays text.
        assertThat(message.parsedHeaders()).isEqualTo(mapOf("meta" to mapOf("a" to 1), "list" to "[1]", "corr" to "c1"))
    }

    @Test
    fun `equalTo compares topic, payload value and this message's headers, ignoring spaces in header values`() {
        val message = KafkaMessage("orders", """{"id": 1}""", mapOf("meta" to """{"a": 1}"""))

        // The argument's extra header is ignored. A missing meta header or a different id each
        // makes equalTo false.
        assertThat(message.equalTo(KafkaMessage("orders", """{"id":1}""", mapOf("meta" to """{"a":1}""", "extra" to "x")))).isTrue()
        assertThat(message.equalTo(KafkaMessage("orders", """{"id":1}"""))).isFalse()
        assertThat(message.equalTo(KafkaMessage("orders", """{"id":2}""", mapOf("meta" to """{"a":1}""")))).isFalse()
    }
}
