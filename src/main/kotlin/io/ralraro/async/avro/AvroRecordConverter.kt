/*
 * Maps JSON text to Avro records and back, field by field, in the schema's field order. Each field
 * value passes through AvroValueConverter with a converter for one direction: JsonToAvroConverter
 * when reading and AvroToJsonConverter when writing.
 */
package io.ralraro.async.avro

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.impl.schema.avro.converters.AvroToJsonConverter
import io.ralraro.async.impl.schema.avro.converters.AvroValueConverter
import io.ralraro.async.impl.schema.avro.converters.JsonToAvroConverter
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord

class AvroRecordConverter(
    private val schema: Schema,
    private val mapper: ObjectMapper = ObjectMapper(),
) {
    private val readConverter = JsonToAvroConverter()
    private val writeConverter = AvroToJsonConverter()

    fun fromJson(json: String): GenericRecord {
        val node = mapper.readTree(json)
        val record = GenericData.Record(schema)
        // A field absent from the JSON gives a null node from get, and that null goes to the value
        // converter as is.
        schema.fields.forEach { field ->
            record.put(
                field.name(),
                AvroValueConverter.convert(field.schema(), readConverter, node.get(field.name())),
            )
        }
        return record
    }

    fun toJson(record: GenericRecord): String {
        val node = mapper.createObjectNode()
        // Iterates the record's own schema, not the constructor's, to decide which fields are
        // written.
        record.schema.fields.forEach { field ->
            node.set<com.fasterxml.jackson.databind.JsonNode>(
                field.name(),
                AvroValueConverter.convert(field.schema(), writeConverter, record.get(field.name())),
            )
        }
        return mapper.writeValueAsString(node)
    }
}
