/*
 * Turns JSON text into Avro binary and back for one schema. On write, JSON is first mapped to a
 * GenericRecord by the record converter and then written with a binary encoder. On read, the
 * binary is decoded into a record, which is handed back to the converter to produce JSON.
 */
package io.ralraro.async.avro

import io.ralraro.async.ExecutionMode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory
import java.io.ByteArrayOutputStream

class AvroFormat(
    override val schema: Schema,
    private val recordConverter: AvroRecordConverter = AvroRecordConverter(schema),
) : SerializationFormat {
    fun toRecord(json: String): GenericRecord = recordConverter.fromJson(json)

    override fun serialize(message: String, mode: ExecutionMode): ByteArray {
        val converted = toRecord(message)

        return ByteArrayOutputStream().use { buffer ->
            val encoder = EncoderFactory.get().binaryEncoder(buffer, null)
            GenericDatumWriter<GenericRecord>(schema).write(converted, encoder)
            // The binary encoder buffers its output, so it must be flushed before reading the
            // buffer or trailing bytes would be missing from the result.
            encoder.flush()
            buffer.toByteArray()
        }
    }

    override fun deserialize(bytes: ByteArray, mode: ExecutionMode): String {
        val decoder = DecoderFactory.get().binaryDecoder(bytes, null)
        val record = GenericDatumReader<GenericRecord>(schema).read(null, decoder)
        return recordConverter.toJson(record)
    }

}
