package io.ralraro.async.impl.schema.avro.converters

import com.fasterxml.jackson.databind.JsonNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord

class JsonToAvroConverter : AvroValueConverter<JsonNode, Any?> {
    override fun convert(value: JsonNode?, schema: Schema): Any? = jsonToAvroValue(value, schema)

        /**
         * Reads only the schema's fields, so extra JSON keys are dropped. The top-level schema
         * must be a record, because GenericData.Record does not accept any other schema type.
         */
        fun recordFromJson(jsonNode: JsonNode, schema: Schema): GenericRecord {
            val genericRecord = GenericData.Record(schema)

            for (field in schema.fields) {
                val fieldName = field.name()
                val fieldValueNode = jsonNode.get(fieldName)
                val fieldValue = jsonToAvroValue(fieldValueNode, field.schema())
                genericRecord.put(fieldName, fieldValue)
            }

            return genericRecord
        }

        private fun jsonToAvroValue(node: JsonNode?, schema: Schema): Any? {
            return when (schema.type) {
                // A JSON null (as opposed to an absent field) reaches these branches as a node, so
                // a STRING field receives the text "null". Jackson's as* methods coerce instead of
                // failing: asInt() on "abc" gives 0.
                Schema.Type.STRING -> node?.asText()
                Schema.Type.INT -> node?.asInt()
                Schema.Type.LONG -> node?.asLong()
                Schema.Type.DOUBLE -> node?.asDouble()
                Schema.Type.BOOLEAN -> node?.asBoolean()
                Schema.Type.NULL -> null
                Schema.Type.ARRAY -> node?.map { jsonToAvroValue(it, schema.elementType) }
                Schema.Type.RECORD -> node?.let { recordFromJson(it, schema) }
                Schema.Type.UNION -> {
                    // The first union member type that fits the JSON node decides the conversion
                    when {
                        // A field absent from the JSON becomes null here even when the union has
                        // no null member. The writer then rejects it.
                        node == null -> null
                        node.isTextual && schema.types.any { it.type == Schema.Type.STRING } -> node.asText()
                        // Whole numbers go to INT before LONG; any other number goes to DOUBLE,
                        // so in a union holding int and double the value 2.7 stays 2.7.
                        node.isIntegralNumber && schema.types.any { it.type == Schema.Type.INT } -> node.asInt()
                        node.isIntegralNumber && schema.types.any { it.type == Schema.Type.LONG } -> node.asLong()
                        node.isNumber && schema.types.any { it.type == Schema.Type.DOUBLE } -> node.asDouble()
                        node.isBoolean && schema.types.any { it.type == Schema.Type.BOOLEAN } -> node.asBoolean()
                        node.isNull && schema.types.any { it.type == Schema.Type.NULL } -> null
                        node.isArray && schema.types.any { it.type == Schema.Type.ARRAY } ->
                            node.map { jsonToAvroValue(it, schema.types.first { it.type == Schema.Type.ARRAY }.elementType) }
                        else -> throw IllegalArgumentException("Unexpected value type for schema: $schema")
                    }
                }
                // A missing value or a symbol not listed in the schema throws. The comparison is
                // case-sensitive.
                Schema.Type.ENUM -> {
                    val enumSymbols = schema.enumSymbols
                    val value = node?.asText()
                    if (value != null && value in enumSymbols) GenericData.EnumSymbol(schema, value) else throw IllegalArgumentException("Invalid enum value: $value for schema: $schema")
                }
                else -> throw IllegalArgumentException("Unsupported type: ${schema.type}")
            }
        }
}
