// Stand-in for Confluent's io.confluent.kafka.serializers.KafkaAvroSerializer: registers the record's schema under "<topic>-value" in the registry at schema.registry.url and writes magic byte 0, the 4-byte schema id and the Avro binary.
package io.confluent.kafka.serializers

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.avro.generic.GenericContainer
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.io.EncoderFactory
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.Serializer
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.ByteBuffer

class KafkaAvroSerializer : Serializer<Any> {
    private lateinit var registryUrl: String
    private var isKey = false
    private val mapper = ObjectMapper()
    private val http = HttpClient.newHttpClient()

    override fun configure(configs: Map<String, *>, isKey: Boolean) {
        registryUrl = configs["schema.registry.url"]?.toString()?.trimEnd('/')
            ?: throw SerializationException("schema.registry.url is not set")
        this.isKey = isKey
    }

    override fun serialize(topic: String, data: Any?): ByteArray? {
        if (data == null) return null
        // Only Avro containers are accepted here, whereas Confluent's serializer also writes
        // primitives such as String or Integer with their primitive schema.
        val record = data as? GenericContainer
            ?: throw SerializationException("Unsupported Avro value of type ${data::class.qualifiedName}")
        // Registers the schema over HTTP on every call, whereas Confluent's serializer caches the
        // id for each schema in its registry client.
        val id = register("$topic-${if (isKey) "key" else "value"}", record.schema.toString())
        return ByteArrayOutputStream().use { out ->
            out.write(0)
            out.write(ByteBuffer.allocate(4).putInt(id).array())
            val encoder = EncoderFactory.get().binaryEncoder(out, null)
            GenericDatumWriter<Any>(record.schema).write(record, encoder)
            encoder.flush()
            out.toByteArray()
        }
    }

    private fun register(subject: String, schema: String): Int {
        val request = HttpRequest.newBuilder(URI.create("$registryUrl/subjects/$subject/versions"))
            .header("Content-Type", "application/vnd.schemaregistry.v1+json")
            .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(mapOf("schema" to schema))))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200)
            throw SerializationException("Registering the schema under '$subject' failed: ${response.statusCode()} ${response.body()}")
        return mapper.readTree(response.body()).path("id").asInt()
    }
}
