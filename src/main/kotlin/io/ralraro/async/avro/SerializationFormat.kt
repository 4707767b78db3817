/*
 * Common contract for schema-bound message formats. The factory chooses Confluent framing only for
 * the CONFLUENT registry kind and plain Avro for every other kind. Default methods let an
 * implementation override stripHeader so that deserializeRecord reads past its framing, and
 * toMessage wraps the serialized bytes unless it is overridden.
 */
package io.ralraro.async.avro

import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.message.MessageResponse
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.Decoder
import org.apache.avro.io.DecoderFactory

interface SerializationFormat {
    val schema: Schema

    companion object FACTORY {
        fun create(schema: Schema, schemaId: Int, kind: SchemaRegistryKind): SerializationFormat =
            when (kind) {
                SchemaRegistryKind.CONFLUENT ->
                    ConfluentAvroFormat(schema, schemaId)
                else ->
                    AvroFormat(schema)
            }
    }

    fun serialize(message: String, mode: ExecutionMode): ByteArray
    fun deserialize(bytes: ByteArray, mode: ExecutionMode): String
    fun toMessage(message: String, mode: ExecutionMode): MessageResponse =
        MessageResponse.BinaryPayload(serialize(message, mode))

    /**
     * Decodes straight to a record with no JSON step; it relies on stripHeader to remove any
     * framing first.
     */
    fun deserializeRecord(bytes: ByteArray, mode: ExecutionMode): GenericRecord {
        val raw = stripHeader(bytes)
        return GenericDatumReader<GenericRecord>(schema).read(null, decoderFor(raw))
    }

    fun stripHeader(bytes: ByteArray): ByteArray = bytes
    fun decoderFor(bytes: ByteArray): Decoder = DecoderFactory.get().binaryDecoder(bytes, null)
}
