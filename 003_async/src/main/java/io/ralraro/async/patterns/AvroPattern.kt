package io.ralraro.async.patterns

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.Value
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.apache.avro.Schema
import org.apache.avro.generic.GenericData
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.BinaryDecoder
import org.apache.avro.io.BinaryEncoder
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory

/**
 * Delegates every operation to the wrapped pattern except generate, matches, parse and
 * parseToType. Those convert between the JSON the wrapped pattern works with and Avro binary
 * encoded with the schema.
 */
class AvroPattern(
    override val pattern: Pattern,
    val schema: Schema
) : Pattern {
    override val typeAlias: String?
        get() = pattern.typeAlias
    override val typeName: String
        get() = pattern.typeName

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern = pattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = pattern.eliminateOptionalKey(value, resolver)

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> = pattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)

    override fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> = pattern.fillInTheBlanks(value, resolver)
    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result = pattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    override fun fixValue(value: Value, resolver: Resolver): Value = pattern.fixValue(value, resolver)

    override fun generateWithAll(resolver: Resolver): Value = pattern.generateWithAll(resolver)

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> = pattern.getTemplateTypes(key, value, resolver)

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value = pattern.listOf(valueList, resolver)

    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> = pattern.matches(sampleData, resolver)

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> = pattern.negativeBasedOn(row, resolver, config)

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.newBasedOn(resolver)

    override fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = pattern.newBasedOn(row, resolver)

    override fun patternSet(resolver: Resolver): List<Pattern> = pattern.patternSet(resolver)

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> = pattern.resolveSubstitutions(substitution, value, resolver, key)

    override fun toNullable(defaultValue: String?): Pattern = pattern.toNullable(defaultValue)

    /**
     * The wrapped pattern's value must render as JSON object text whose keys match the schema's
     * record fields.
     */
    override fun generate(resolver: Resolver): Value {
        val concreteValue = pattern.generate(resolver).toStringLiteral()

        return BinaryValue(serializeToAvro(concreteValue, schema))
    }

    /**
     * Only binary data can match. The bytes are decoded with this pattern's schema, and the
     * resulting JSON is checked by the wrapped pattern.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is BinaryValue) {
            return Result.Failure("The data to be matches is not in binary format: $sampleData")
        }

        val json: String = deserializeFromAvro(sampleData.byteArray, schema)

        return pattern.matches(parsedJSON(json), resolver)
    }

    /**
     * Validates the text against the wrapped pattern first and throws ContractException on
     * mismatch. The returned value is Avro bytes, not the parsed value.
     */
    override fun parse(value: String, resolver: Resolver): Value {
        val stringValue = pattern.parse(value, resolver).toStringLiteral()
        val result = pattern.matches(parsedValue(value), resolver)
        if(!result.isSuccess())
            throw ContractException("Provided value is not in valid format: ${result.reportString()}")

        return BinaryValue(serializeToAvro(stringValue, schema))
    }

    /**
     * Keeps the same schema, so values of the new type encode identically.
     */
    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return AvroPattern(this.pattern.parseToType(valueString, resolver), this.schema)
    }

    companion object {
        /**
         * Produces bare Avro binary with no container header or schema id. A reader must already
         * hold this exact schema to decode it.
         */
        fun serializeToAvro(json: String, schema: Schema): ByteArray {
            val jsonNode: JsonNode = ObjectMapper().readTree(json)
            val genericRecord = recordFromJson(jsonNode, schema)

            val outputStream = ByteArrayOutputStream()
            val binaryEncoder: BinaryEncoder = EncoderFactory.get().binaryEncoder(outputStream, null)

            val datumWriter = GenericDatumWriter<GenericRecord>(schema)
            datumWriter.write(genericRecord, binaryEncoder)
            // The binary encoder buffers its output. Without this flush the returned array can be
            // empty or cut short.
            binaryEncoder.flush()

            return outputStream.toByteArray()
        }

        /**
         * Reads only the schema's fields, so extra JSON keys are dropped. The top-level schema
         * must be a record, because GenericData.Record does not accept any other schema type.
         */
        private fun recordFromJson(jsonNode: JsonNode, schema: Schema): GenericRecord {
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
                        // INT is tested before LONG and DOUBLE for any JSON number, so in a union
                        // holding int and double the value 2.7 becomes the int 2. LONG is used
                        // only when no INT member exists, and DOUBLE only when neither does.
                        node.isNumber && schema.types.any { it.type == Schema.Type.INT } -> node.asInt()
                        node.isNumber && schema.types.any { it.type == Schema.Type.LONG } -> node.asLong()
                        node.isDouble && schema.types.any { it.type == Schema.Type.DOUBLE } -> node.asDouble()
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

        /**
         * Decodes exactly one record. Any bytes after it are left unread, while input that is too
         * short makes the decoder fail.
         */
        fun deserializeFromAvro(avroData: ByteArray, schema: Schema): String {
            val inputStream = ByteArrayInputStream(avroData)

            val binaryDecoder: BinaryDecoder = DecoderFactory.get().binaryDecoder(inputStream, null)

            val datumReader = GenericDatumReader<GenericRecord>(schema)
            val genericRecord = datumReader.read(null, binaryDecoder)

            return recordToJson(genericRecord)
        }

        private fun recordToJson(record: GenericRecord): String {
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
            return when (schema.type) {
                // Avro decodes strings as Utf8 objects, hence toString(). A null value becomes the
                // text "null".
                Schema.Type.STRING -> mapper.valueToTree(value.toString())
                // as? turns a value of the wrong runtime type into a JSON null instead of failing.
                Schema.Type.INT -> mapper.valueToTree(value as? Int)
                Schema.Type.LONG -> mapper.valueToTree(value as? Long)
                Schema.Type.DOUBLE -> mapper.valueToTree(value as? Double)
                Schema.Type.BOOLEAN -> mapper.valueToTree(value as? Boolean)
                Schema.Type.NULL -> NullNode.getInstance()
                Schema.Type.ENUM -> mapper.valueToTree(value?.toString())
                Schema.Type.ARRAY -> {
                    val elementType = schema.elementType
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
                Schema.Type.UNION -> {
                    // The first union member type that fits the Avro value decides the conversion
                    when {
                        // A null value in a union without a null member falls through to the final
                        // error.
                        value == null && schema.types.any { it.type == Schema.Type.NULL } -> NullNode.getInstance()
                        value is String && schema.types.any { it.type == Schema.Type.STRING } -> mapper.valueToTree(value)
                        value is Int && schema.types.any { it.type == Schema.Type.INT } -> mapper.valueToTree(value)
                        value is Long && schema.types.any { it.type == Schema.Type.LONG } -> mapper.valueToTree(value)
                        value is Double && schema.types.any { it.type == Schema.Type.DOUBLE } -> mapper.valueToTree(value)
                        value is Boolean && schema.types.any { it.type == Schema.Type.BOOLEAN } -> mapper.valueToTree(value)
                        value is List<*> && schema.types.any { it.type == Schema.Type.ARRAY } -> {
                            val arraySchema = schema.types.firstOrNull { it.type == Schema.Type.ARRAY }?.elementType
                                ?: throw IllegalArgumentException("No Array schema found in Avro Union for value")
                            val arrayNode = mapper.createArrayNode()
                            for (item in value) {
                                arrayNode.add(avroValueToJson(item, arraySchema))
                            }
                            arrayNode
                        }
                        value is GenericData.EnumSymbol && schema.types.any { it.type == Schema.Type.ENUM } -> {
                            mapper.valueToTree(value.toString())
                        }
                        value is GenericRecord && schema.types.any { it.type == Schema.Type.RECORD } -> {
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

            for (field in schema.fields) {
                val fieldName = field.name()
                val fieldValue = record.get(fieldName)
                val jsonValue = avroValueToJson(fieldValue, field.schema())
                objectNode.set<JsonNode>(fieldName, jsonValue)
            }

            return objectNode
        }
    }
}
