package io.ralraro.async.message

import org.apache.avro.generic.GenericRecord

/**
 * A message encoded for sending: Avro binary bytes, or a record handed to the serializer as is.
 */
sealed interface MessageResponse {
    fun payload(): Any

    class BinaryPayload(private val bytes: ByteArray) : MessageResponse {
        override fun payload(): ByteArray = bytes
    }

    class RecordPayload(private val record: GenericRecord) : MessageResponse {
        override fun payload(): GenericRecord = record
    }
}
