/*
 * Converts Avro values into Jackson JSON trees according to their schema. convert and recordToJson
 * both feed into avroValueToJson, which branches on the schema type and recurses through arrays,
 * unions and nested records, with recordToObjectNode handling the nested records. The class holds
 * no state, and each call creates its own ObjectMapper. Schema types with no branch, such as
 * float, bytes, map or fixed, throw IllegalArgumentException.
 */
package io.ralraro.async.impl.schema.avro.converters

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericRecord

class AvroToJsonConverter : AvroValueConverter<Any, JsonNode> {
    override fun convert(value: Any?, schema: Schema): JsonNode = avroValueToJson(value, schema)

        /**
         * Fields are read in the order the record's own schema declares them, so the JSON keys
         * keep that order, and the tree is serialized to a string only once at the end.
         */
        fun recordToJson(record: GenericRecord): String {
            val mapper = ObjectMapper()
            val objectNode = mapper.createObjectNode()

            for (field in record.schema.fields) {
                val fieldName = field.name()
                val avroValue = record.get(fieldName)
                val jsonValue = avroValueToJson(avroValue, field.schema())
                objectNode.set<JsonNode>(fieldName, jsonValue)
            }

            return mapper.writeValueAsString(objectNode)
        }

        private fun avroValueToJson(value: Any?, schema: Schema): JsonNode {
            val mapper = ObjectMapper()
            // Outside unions, the schema type alone picks the conversion, and the value's runtime
            // type is only checked by the casts inside each branch.
            return when (schema.type) {
                // Avro decodes strings as Utf8 objects, hence toString(). A null value becomes the
                // text "null".
                Schema.Type.STRING -> mapper.valueToTree(value.toString())
                // as? turns a value of the wrong runtime type into a JSON null instead of failing.
                Schema.Type.INT -> mapper.valueToTree(value as? Int)
                Schema.Type.LONG -> mapper.valueToTree(value as? Long)
                Schema.Type.DOUBLE -> mapper.valueToTree(value as? Double)
                Schema.Type.BOOLEAN -> mapper.valueToTree(value as? Boolean)
                // The value is ignored here, so any value under a NULL schema becomes JSON null.
                Schema.Type.NULL -> NullNode.getInstance()
                // An enum symbol becomes its symbol name as JSON text.
                Schema.Type.ENUM -> mapper.valueToTree(value?.toString())
                Schema.Type.ARRAY -> {
                    val elementType = schema.elementType
                    // Avro's generic arrays implement List, so they take this branch, and each
                    // element is converted recursively with the single element schema.
                    if (value is List<*>) {
                        val arrayNode = mapper.createArrayNode()
                        for (item in value) {
                            arrayNode.add(avroValueToJson(item, elementType))
                        }
                        arrayNode
                    } else {
                        throw IllegalArgumentException("Expected a list for Avro array, but got: ${value?.javaClass}")
                    }
                }
                // Throws ClassCastException if the value is not a GenericRecord.
                Schema.Type.RECORD -> recordToObjectNode(value as GenericRecord, schema)
                // The checks run in the order of the branches below, not the order of the union's
                // members. For a union of null and string, a Utf8 "x" becomes "x" and a null
                // becomes JSON null.
                Schema.Type.UNION -> {
                    // The first union member type that fits the Avro value decides the conversion
                    when {
                        // A null value in a union without a null member falls through to the final
                        // error.
                        value == null && schema.types.any { it.type == Schema.Type.NULL } -> NullNode.getInstance()
                        // Decoded strings are Utf8, not String.
                        value is CharSequence && schema.types.any { it.type == Schema.Type.STRING } -> mapper.valueToTree(value.toString())
                        value is Int && schema.types.any { it.type == Schema.Type.INT } -> mapper.valueToTree(value)
                        value is Long && schema.types.any { it.type == Schema.Type.LONG } -> mapper.valueToTree(value)
                        value is Double && schema.types.any { it.type == Schema.Type.DOUBLE } -> mapper.valueToTree(value)
                        value is Boolean && schema.types.any { it.type == Schema.Type.BOOLEAN } -> mapper.valueToTree(value)
                        value is List<*> && schema.types.any { it.type == Schema.Type.ARRAY } -> {
                            // Elements follow the element schema of the first array member, even
                            // when the union holds more than one array type.
                            val arraySchema = schema.types.firstOrNull { it.type == Schema.Type.ARRAY }?.elementType
                                ?: throw IllegalArgumentException("No Array schema found in Avro Union for value")
                            val arrayNode = mapper.createArrayNode()
                            for (item in value) {
                                arrayNode.add(avroValueToJson(item, arraySchema))
                            }
                            arrayNode
                        }
                        // Only a real enum symbol takes this branch. A plain string goes to the
                        // string branch when the union has a string member, and otherwise reaches
                        // the final error.
                        value is GenericData.EnumSymbol && schema.types.any { it.type == Schema.Type.ENUM } -> {
                            mapper.valueToTree(value.toString())
                        }
                        value is GenericRecord && schema.types.any { it.type == Schema.Type.RECORD } -> {
                            // The first record member's schema is used to read the fields, even
                            // when the union lists several record types.
                            recordToObjectNode(value, schema.types.first { it.type == Schema.Type.RECORD })
                        }
                        else -> throw IllegalArgumentException("Unexpected value type for schema: $schema")
                    }
                }
                else -> throw IllegalArgumentException("Unsupported Avro type: ${schema.type}")
            }
        }

        /**
         * Same conversion as recordToJson, but it walks the given schema and returns the node, so
         * nested records can be embedded in their parent.
         */
        private fun recordToObjectNode(record: GenericRecord, schema: Schema): ObjectNode {
            val objectNode = ObjectMapper().createObjectNode()

            // Field names come from the schema passed in, not from the record's own schema, and
            // each value is converted with that field's schema.
            for (field in schema.fields) {
                val fieldName = field.name()
                val fieldValue = record.get(fieldName)
                val jsonValue = avroValueToJson(fieldValue, field.schema())
                objectNode.set<JsonNode>(fieldName, jsonValue)
            }

            return objectNode
        }
}
