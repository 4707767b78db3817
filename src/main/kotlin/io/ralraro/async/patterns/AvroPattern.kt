/*
 * Wraps another pattern so that the values it produces and accepts are Avro binary encodings under
 * a fixed schema. Most Pattern members pass straight through to the wrapped pattern. generate and
 * parse turn the wrapped pattern's value into a JSON string and serialize it to Avro bytes.
 * matches does the reverse: it decodes the bytes to JSON and lets the wrapped pattern judge the
 * result. The companion functions are the only conversion points, going from JSON to a
 * GenericRecord to bytes and back.
 */
package io.ralraro.async.patterns

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.async.impl.schema.avro.converters.AvroToJsonConverter
import io.ralraro.async.impl.schema.avro.converters.JsonToAvroConverter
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
import org.apache.avro.generic.GenericDatumReader
import org.apache.avro.generic.GenericDatumWriter
import org.apache.avro.generic.GenericRecord
import org.apache.avro.io.BinaryDecoder
import org.apache.avro.io.BinaryEncoder
import org.apache.avro.io.DecoderFactory
import org.apache.avro.io.EncoderFactory

/**
 * pattern describes the JSON-level shape of the data, and schema is used for every encode and
 * decode; both are fixed at construction.
 */
class AvroPattern(
    override val pattern: Pattern,
    val schema: Schema
) : Pattern {
    /**
     * Type identity comes from the wrapped pattern, so the wrapper reports the same alias and name
     * as the pattern it holds.
     */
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

    /**
     * Pattern comparison is delegated, so encompassing is judged on the wrapped JSON shape alone
     * and the schema plays no part.
     */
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

    override fun generate(resolver: Resolver): Value {
        // The generated value is rendered as a string literal, which must be JSON that
        // JsonToAvroConverter accepts for this schema.
        val concreteValue = pattern.generate(resolver).toStringLiteral()

        // Any conversion or encoding exception from serializeToAvro propagates to the caller.
        return BinaryValue(serializeToAvro(concreteValue, schema))
    }

    /**
     * Only binary data can match. The bytes are decoded with this pattern's schema, and the
     * resulting JSON is checked by the wrapped pattern; bytes that do not decode fail the match.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        // The type is checked first, so a non-binary value, even one holding valid JSON text,
        // fails without an attempt to decode it.
        if (sampleData !is BinaryValue) {
            return Result.Failure("The data to be matches is not in binary format: $sampleData")
        }

        // A decoding error becomes a Failure carrying the exception message instead of being
        // thrown.
        val json: String = try {
            deserializeFromAvro(sampleData.byteArray, schema)
        } catch (e: Exception) {
            return Result.Failure("The data could not be decoded with the Avro schema: ${e.message}")
        }

        // The decoded JSON is parsed back into a Value so that the wrapped pattern matches
        // structured data rather than a raw string.
        return pattern.matches(parsedJSON(json), resolver)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        // The serialized text is the wrapped pattern's parsed value, while the validity check on
        // the next line uses the raw input through parsedValue.
        val stringValue = pattern.parse(value, resolver).toStringLiteral()
        val result = pattern.matches(parsedValue(value), resolver)
        if(!result.isSuccess())
            // Serialization happens only after the check passes, so invalid input raises
            // ContractException and produces no bytes.
            throw ContractException("Provided value is not in valid format: ${result.reportString()}")

        return BinaryValue(serializeToAvro(stringValue, schema))
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        // The schema is carried into the derived pattern, so it still encodes and decodes Avro.
        return AvroPattern(this.pattern.parseToType(valueString, resolver), this.schema)
    }

    companion object {
        fun serializeToAvro(json: String, schema: Schema): ByteArray {
            // Malformed JSON makes readTree throw before any Avro work starts.
            val jsonNode: JsonNode = ObjectMapper().readTree(json)
            val genericRecord = JsonToAvroConverter().recordFromJson(jsonNode, schema)

            val outputStream = ByteArrayOutputStream()
            // Passing null asks the factory for a new encoder rather than reusing one.
            val binaryEncoder: BinaryEncoder = EncoderFactory.get().binaryEncoder(outputStream, null)

            val datumWriter = GenericDatumWriter<GenericRecord>(schema)
            datumWriter.write(genericRecord, binaryEncoder)
            // The binary encoder buffers its output, so without this flush the byte array could be
            // missing trailing data.
            binaryEncoder.flush()

            return outputStream.toByteArray()
        }

        fun deserializeFromAvro(avroData: ByteArray, schema: Schema): String {
            val inputStream = ByteArrayInputStream(avroData)

            // As with the encoder, null means no decoder instance is reused.
            val binaryDecoder: BinaryDecoder = DecoderFactory.get().binaryDecoder(inputStream, null)

            val datumReader = GenericDatumReader<GenericRecord>(schema)
            // Passing null lets the reader allocate a fresh record; exactly one datum is read, and
            // any bytes after it are not examined.
            val genericRecord = datumReader.read(null, binaryDecoder)

            // The record is returned as a JSON string, which matches then parses for the wrapped
            // pattern.
            return AvroToJsonConverter().recordToJson(genericRecord)
        }
    }
}
