/*
 * Wraps AvroFormat output in the Confluent wire format: one magic byte, then the schema id as four
 * bytes, then the Avro body. Reading checks and drops that five-byte header before delegating.
 * toMessage returns the record itself rather than bytes. Failures in serialize and deserialize are
 * printed and then rethrown unchanged.
 */
package io.ralraro.async.avro

import io.ralraro.async.ExecutionMode
import io.ralraro.async.message.MessageResponse
import org.apache.avro.Schema
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class ConfluentAvroFormat(
    override val schema: Schema,
    private val schemaId: Int,
    private val delegate: AvroFormat = AvroFormat(schema),
) : SerializationFormat {
    override fun serialize(message: String, mode: ExecutionMode): ByteArray = try {
        val payload = delegate.serialize(message, mode)
        // Confluent wire format: magic byte, 4-byte schema id, then the Avro payload
        ByteArrayOutputStream().use { buffer ->
            buffer.write(MAGIC_BYTE.toInt())
            // ByteBuffer is big-endian by default, so schema id 1 is written as 00 00 00 01.
            buffer.write(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(schemaId).array())
            buffer.write(payload)
            buffer.toByteArray()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        throw e
    }

    override fun toMessage(message: String, mode: ExecutionMode): MessageResponse =
        MessageResponse.RecordPayload(delegate.toRecord(message))

    override fun deserialize(bytes: ByteArray, mode: ExecutionMode): String = try {
        delegate.deserialize(stripHeader(bytes), mode)
    } catch (e: Throwable) {
        e.printStackTrace()
        throw e
    }

    override fun stripHeader(bytes: ByteArray): ByteArray {
        require(bytes.size >= WIRE_HEADER_LENGTH) { "Missing Confluent wire format header from the byteArray." }
        require(bytes[0] == MAGIC_BYTE) { "Missing magic byte from the byteArray." }
        // Copies everything after the magic byte and the id; the id itself is not compared with
        // this format's schemaId.
        return bytes.copyOfRange(WIRE_HEADER_LENGTH, bytes.size)
    }

    companion object {
        private const val MAGIC_BYTE: Byte = 0x00
        private const val WIRE_HEADER_LENGTH = 5
    }
}
