/*
 * Turns AsyncAPI schema objects into core Pattern objects, covering inline schemas, message and
 * component references, oneOf, allOf and typed schemas, plus Avro and XML multiformat payloads.
 * toPatterns and parseSchema are the entry points, and both funnel into parseAsyncApiSchema, which
 * tries a fixed chain of parsers in order. References are resolved by their last path segment
 * against the schema, message and correlation-ID maps given at construction. A set of schemas
 * already entered through allOf is passed down the recursion to stop circular allOf loops. The
 * companion object separately converts Apache Avro Schema trees into the same Pattern types.
 */
package io.ralraro.async.pattern

import com.asyncapi.schemas.asyncapi.AsyncAPISchema
import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.asyncapi.schemas.asyncapi.multiformat.XMLFormatSchema
import com.asyncapi.v2._6_0.model.channel.message.Message
import io.ralraro.async.ExecutionMode
import io.ralraro.async.core.xml.schema.XmlSchemaParser
import io.ralraro.async.avro.registry.AvroPattern
import io.ralraro.async.config2.SchemaRegistryProps
import io.ralraro.async.extensions.SchemaExtension
import io.ralraro.async.message.AnythingAvroPattern
import io.ralraro.async.message.CorrelationId
import io.ralraro.core.pattern.AdditionalProperties
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EmptyStringPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.parsedValue
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.pattern.withoutOptionality
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.toBigDecimal
import org.apache.avro.Schema
import java.io.File
import java.math.BigDecimal

/**
 * Holds the component maps read from one spec file; every lookup by reference name goes through
 * these maps, so a name missing from them fails with a cast or ContractException rather than
 * yielding a pattern.
 */
@Suppress("UNCHECKED_CAST")
class AsyncApiSchemaParser(
    private val schemas: Map<String, Any>,
    private val messages: Map<String, Any>,
    private val correlationIds: Map<String, Any>,
    private val executionMode: ExecutionMode,
    private val apiVersion: AsyncApiVersion,
    private val specFile: File,
    private val schemaRegistryConfig: SchemaRegistryProps?,
) {
    /**
     * Each component schema is resolved if it is a Reference, then parsed, and any failure is
     * printed and rethrown as a ContractException tagged with the execution mode; keys are wrapped
     * in parentheses, e.g. "Order" becomes "(Order)", the same form parseDeferred gives to
     * DeferredPattern names.
     */
    fun toPatterns(references: Set<AsyncAPISchema> = emptySet()): Map<String, Pattern> {
        return schemas.mapValues { (_, value) ->
            val schema = when (value) {
                is Reference -> resolveReference(value.ref)
                else -> value as AsyncAPISchema
            }
            try {
                parseAsyncApiSchema(schema, references)
            } catch (e: Throwable) {
                e.printStackTrace()
                throw ContractException("${executionMode.tag()} Error parsing schema $value", exceptionCause = e)
            }
        }.mapKeys { (key, _) -> "($key)" }
    }

    /**
     * A null schema yields null rather than an error, and unknown schema kinds throw a
     * ContractException.
     */
    fun parseSchema(schema: Any?, references: Set<AsyncAPISchema> = emptySet()): Pattern? {
        return when(schema) {
            is AsyncAPISchema -> parseAsyncApiSchema(schema, references)
            is Reference -> parseReferenceSchema(schema, references)
            is AvroFormatSchema -> {
                // In VALIDATE mode Avro payloads match anything and this returns before the
                // registry check, so validation works without schema registry properties.
                if (executionMode == ExecutionMode.VALIDATE) return AnythingAvroPattern(executionMode)

                if (schemaRegistryConfig == null) throw ContractException("Error while parsing the avro schema: Schema Registry properties are not provided in the Ralraro configuration file.")

                AvroPattern.create(
                    schema = schema,
                    file = specFile,
                    mode = executionMode,
                    config = schemaRegistryConfig
                )
            }
            is XMLFormatSchema -> XmlSchemaParser.parse(schema, specFile, executionMode)
            null -> null
            else -> throw ContractException("${executionMode.tag()} Unable to parse the schema: $schema")
        }
    }

    /**
     * Inline correlation IDs are built directly; references must point inside the document under
     * components/correlationIds and are looked up by their last segment, e.g.
     * "#/components/correlationIds/orderId" looks up "orderId".
     */
    fun resolveCorrelationId(correlationIdRef: Any): CorrelationId {
        if (correlationIdRef !is Reference) {
            return CorrelationId.create(correlationIdRef, apiVersion)
        }

        val ref = correlationIdRef.ref
        val refLocation = extractRefName(correlationIdRef)

        // Both checks use require, so they throw IllegalArgumentException rather than
        // ContractException; the second implies the first but gives a separate message for
        // external references.
        require(ref.startsWith(REF_PREFIX)) { "Only internal references are supported. Got: $ref" }
        require(ref.startsWith(CORRELATION_ID_REF_PREFIX)) { "Only correlation IDs references are supported. Got: $ref" }

        // A reference whose name is absent from the correlation ID map fails here with the
        // original reference string.
        val correlationIdObj = correlationIds[refLocation] ?: throw ContractException("Correlation ID $refLocation not found", ref)
        return CorrelationId.create(correlationIdObj, apiVersion)
    }

    /**
     * Order decides the result: any non-null ref stops the chain, because message refs are inlined
     * and every other ref becomes a DeferredPattern, so oneOf, allOf and type on a schema that
     * carries a ref are ignored.
     */
    private fun parseAsyncApiSchema(schema: AsyncAPISchema, references: Set<AsyncAPISchema>): Pattern {
        return parseMessageRef(schema.ref, references)
            ?: parseDeferred(schema.ref)
            ?: parseOneOf(schema.oneOf, references)
            ?: parseAllOf(schema, references)
            ?: parseByType(schema, references)
    }

    /**
     * A Reference with a message ref is inlined, any other ref is deferred, and only a missing ref
     * falls back to EmptyStringPattern.
     */
    private fun parseReferenceSchema(reference: Reference, references: Set<AsyncAPISchema>): Pattern {
        return parseMessageRef(reference.ref, references)
            ?: parseDeferred(reference.ref)
            ?: EmptyStringPattern
    }

    private fun parseAllOf(schema: AsyncAPISchema, references: Set<AsyncAPISchema> = emptySet()): Pattern? {
        if (schema.allOf == null) return null

        // Returning null on a repeat lets parseAsyncApiSchema fall through to parseByType for this
        // schema instead of recursing forever.
        if (references.contains(schema)) return null // circular reference detected, break the loop

        // Each flattened child is parsed with its own required list, and the set of entered
        // schemas grows by both parent and child before descending.
        return flattenAllOf(schema).map { child ->
            parseProperties(child, child.required.orEmpty(), references + schema + child)
        }.fold(emptyMap<String, Pattern>()) { merged, map ->
            map.entries.fold(merged) { acc, (key, pattern) ->
                val withoutOptionalityMark = withoutOptionality(key)
                // Merge rule with a required key winning in either order: if child A has "id?" and
                // child B requires "id", the result holds only "id" with B's pattern; if A
                // requires "id", B's "id?" is dropped; two optional "id?" entries keep the later
                // one.
                when {
                    acc.containsKey(withoutOptionalityMark) -> acc
                    withoutOptionalityMark == key -> (acc - (withoutOptionalityMark + "?")) + (key to pattern)
                    else -> acc + (key to pattern)
                }
            }
        }.toJSONObjectPattern()
    }

    /**
     * Referenced allOf items are replaced by the flattened contents of the schema they resolve to,
     * and inline items are kept as they are; a schema without allOf flattens to a list of itself.
     */
    private fun flattenAllOf(schema: AsyncAPISchema): List<AsyncAPISchema> {
        val allOf = schema.allOf

        return when {
            allOf != null -> allOf.flatMap { item ->
                item.ref?.let { ref -> flattenAllOf(resolveReference(ref)) } ?: listOf(item)
            }
            else -> listOf(schema)
        }
    }

    /**
     * Only a type given as an ArrayList, such as ["integer","null"], is treated as a nullable
     * union; every other shape returns null so parseByType can throw.
     */
    private fun parseNullableUnion(schema: AsyncAPISchema, references: Set<AsyncAPISchema>): Pattern? {
        val types = when (val type = schema.type) {
            is ArrayList<*> -> type.toList()
            else -> return null // if type is not a list return null
        }

        if (!types.contains("null")) return null // if type does not contain null return null

        val remainingTypes = types.filter { it != "null" }
        if (remainingTypes.size != 1) return null // only a single type besides null is supported

        // The type on the shared schema object is set to the non-null type for the recursive
        // parse below, so it reaches parseByType with a scalar type instead of coming back here,
        // and is restored after it, so a later parse of the same instance sees the list again.
        // For example, ["string","null"] becomes AnyPattern(StringPattern, NullPattern).
        schema.type = remainingTypes.single()

        // The finally block restores the original list even when the inner parse throws.
        val parsed = try { parseAsyncApiSchema(schema, references) } finally { schema.type = types }
        return AnyPattern(listOf(parsed, NullPattern), extensions = emptyMap())
    }

    /**
     * Scalar type strings map straight to patterns; any other type value, including a list,
     * reaches the else branch, which tries a const value, then a nullable union, then throws.
     */
    private fun parseByType(schema: AsyncAPISchema, references: Set<AsyncAPISchema>): Pattern {
        return when {
            // Enum values are turned into text with a string template, so a numeric enum entry 5
            // becomes the string "5".
            schema.type == "string" -> schema.enumValue?.let { enum ->
                EnumPattern(enum.map { StringValue("$it") })
            } ?: StringPattern()
            // Integers share NumberPattern with numbers but disable the double format.
            schema.type == "integer" -> NumberPattern(isDoubleFormat = false)
            schema.type == "boolean" -> BooleanPattern()
            schema.type == "number" -> NumberPattern()
            schema.type == "object" -> parseObject(schema, references)
            schema.type == "array" -> parseArray(schema, references)
            schema.type == "null" -> NullPattern // special handling for type: null
            // Because a missing type is matched here, a const value on an untyped schema gives
            // AnythingPattern rather than an exact value.
            schema.type == null -> AnythingPattern // untyped schema matches anything
            else -> parseConstValue(schema.constValue)
                ?: parseNullableUnion(schema, references)
                ?: throw ContractException("No type was specified")
        }
    }

    private fun parseConstValue(value: Any?): Pattern? {
        return when (value) {
            is String -> ExactValuePattern(StringValue(value))
            is Number -> ExactValuePattern(NumberValue(value))
            is Boolean -> ExactValuePattern(BooleanValue(value))
            else -> null
        }
    }

    /**
     * Every alternative is parsed with the same reference set; an empty oneOf list gives an
     * AnyPattern with no alternatives.
     */
    private fun parseOneOf(oneOf: List<AsyncAPISchema>?, references: Set<AsyncAPISchema>): Pattern? {
        return oneOf?.map { parseAsyncApiSchema(it, references) }?.let { patterns -> AnyPattern(patterns, extensions = emptyMap()) }
    }

    /**
     * Only refs under components/messages are inlined, by parsing the message's resolved payload
     * schema; other refs return null so parseDeferred handles them.
     */
    private fun parseMessageRef(messageRef: String?, references: Set<AsyncAPISchema>): Pattern? {
        messageRef?.let { ref ->
            if (ref.startsWith("#/components/messages/")) {
                return parseAsyncApiSchema(resolveReference(ref), references)
            }
        }

        return null
    }

    /**
     * The pattern name is the last ref segment in parentheses, e.g. "#/components/schemas/Order"
     * gives "(Order)", resolved later by name.
     */
    private fun parseDeferred(deferredRef: String?): Pattern? {
        deferredRef
            ?.let { ref -> return DeferredPattern(pattern = "(${lastRefSegment(ref)})") }

        return null
    }

    /**
     * A Reference header is looked up in the schema map by its last segment; if the resulting
     * schema itself carries a ref, parseHeaderSchema follows it by name again.
     */
    private fun parseHeader(header: Any): Pattern {
        val schema: AsyncAPISchema? = when (header) {
            is Reference -> {
                val refLocation = extractRefName(header)
                schemas[refLocation] as AsyncAPISchema
            }
            is AsyncAPISchema -> { header }
            else -> throw ContractException("Unsupported header type")
        }

        val sharedKeyValue: String? = schema?.ref?.split("/")?.last()
        return parseHeaderSchema(sharedKeyValue, schema)
    }

    /**
     * Following a shared key re-enters parseHeader, so chains of referencing schemas are walked
     * until one without a ref is parsed with an empty reference set.
     */
    private fun parseHeaderSchema(sharedKey: String?, schema: AsyncAPISchema?): Pattern {
        return when {
            sharedKey != null -> parseHeader(schemas[sharedKey]!! as AsyncAPISchema)
            else -> parseAsyncApiSchema(schema!!, emptySet())
        }
    }

    /**
     * Items must be an AsyncAPISchema; referenced items are resolved and parsed inline rather than
     * deferred.
     */
    private fun parseArray(schema: AsyncAPISchema, references: Set<AsyncAPISchema>): Pattern {
        val listItems = schema.items as AsyncAPISchema

        listItems.ref?.let { ref ->
            return ListPattern(parseAsyncApiSchema(resolveReference(ref), references))
        }

        return ListPattern(parseAsyncApiSchema(listItems, references))
    }

    /**
     * Only a literal true for additionalProperties allows extra keys; false, a schema object or no
     * value all give NoAdditionalProperties.
     */
    private fun parseObject(schema: AsyncAPISchema, references: Set<AsyncAPISchema>): JSONObjectPattern {
        val required =  schema.required.orEmpty()
        val properties = parseProperties(schema, required, references)

        val additionalProperties = when {
            schema.additionalProperties as? Boolean == true -> AdditionalProperties.FreeForm
            else -> AdditionalProperties.NoAdditionalProperties
        }

        return JSONObjectPattern(properties, additionalProperties = additionalProperties)
    }

    /**
     * The section is chosen by substring and the entry by the last segment; a message payload or
     * schema entry that is itself a Reference is resolved again until a schema is reached, and V2
     * reads the v2 Message model while any other version reads the v3 one.
     */
    private fun resolveReference(ref: String): AsyncAPISchema {
        val refLocation = lastRefSegment(ref)

        if (ref.contains("components/messages")) {
            return when (apiVersion) {
                AsyncApiVersion.V2 -> {
                    val message = messages[refLocation] as Message
                    when (val payload = message.payload) {
                        is AsyncAPISchema -> payload
                        else -> resolveReference((payload as Reference).ref)
                    }
                }
                else -> {
                    val message = messages[refLocation] as com.asyncapi.v3._0_0.model.channel.message.Message
                    when (val payload = message.payload) {
                        is AsyncAPISchema -> payload
                        else -> resolveReference((payload as Reference).ref)
                    }
                }
            }
        } else if (ref.contains("components/schemas")) {
            return when (val resolved = schemas[refLocation]) {
                is Reference -> resolveReference(resolved.ref)
                else -> resolved as AsyncAPISchema
            }
        } else {
            throw ContractException("Referenced entity: $ref not found in either components/messages and component/schemas")
        }
    }

    /**
     * Keys missing from the required list get a "?" suffix, e.g. required ["id"] with properties
     * id and name gives "id" and "name?"; a failing property is rethrown naming its key.
     */
    private fun parseProperties(
        schema: AsyncAPISchema, required: List<String>, references: Set<AsyncAPISchema>
    ): Map<String, Pattern> {
        return schema.properties.orEmpty().map { (key, subSchema) ->
            val fieldKey = if (key in required) key else "$key?"
            runCatching {
                when (subSchema) {
                    is AsyncAPISchema -> parseAsyncApiSchema(subSchema, references)
                    else -> parseReferenceSchema(subSchema as Reference, references)
                }
            }.fold(
                onSuccess = { Pair(fieldKey, it) },
                onFailure = { throw ContractException(errorMessage = """Error parsing key "$key"""", exceptionCause = it) }
            )
        }.toMap()
    }

    private fun extractRefName(reference: Reference): String = lastRefSegment(reference.ref)

    private fun lastRefSegment(ref: String): String {
        return ref.split("/").last()
    }

    /**
     * Converts Avro schemas recursively; props carries the object properties of the current schema
     * or field, read through SchemaExtension keys as numeric and string constraints.
     */
    companion object AvroPatternFactory {
        private const val REF_PREFIX = "#/"
        private const val CORRELATION_ID_REF_PREFIX = REF_PREFIX + "components/correlationIds/"

        fun parseAvroSchema(schema: Schema, props: Map<String, Any> = emptyMap()): Pattern = when (schema.type) {
            Schema.Type.INT -> parseInteger(props)
            // LONG goes through the floating point parser with the double format off, so unlike
            // INT it gets no default bounds.
            Schema.Type.LONG -> parseFloatingPoint(props, isFloatingPoint = false)
            Schema.Type.DOUBLE, Schema.Type.FLOAT -> parseFloatingPoint(props, isFloatingPoint = true)
            Schema.Type.STRING -> {
                // Values stored as anything other than Int are ignored by the safe casts and leave
                // the limit unset.
                val minLength = props[SchemaExtension.MIN_LENGTH.extensionKey] as? Int
                val maxLength = props[SchemaExtension.MAX_LENGTH.extensionKey] as? Int
                val regex = props[SchemaExtension.REGEX.extensionKey] as? String
                StringPattern(minLength = minLength, maxLength = maxLength, regex = regex)
            }
            Schema.Type.BOOLEAN -> BooleanPattern()
            Schema.Type.NULL -> NullPattern
            Schema.Type.ARRAY -> {
                val elementType = schema.elementType
                val properties = schema.objectProps
                ListPattern(parseAvroSchema(elementType, properties))
            }
            Schema.Type.ENUM -> {
                val symbols = schema.enumSymbols.map { parsedValue(it) }
                EnumPattern(symbols)
            }
            Schema.Type.UNION -> {
                // Each union branch is parsed with its own object properties, not the parent's.
                val subSchemaTypes = schema.types.map { AvroPatternFactory.parseAvroSchema(schema = it, props = it.objectProps) }
                AnyPattern(pattern = subSchemaTypes, extensions = emptyMap())
            }
            Schema.Type.MAP -> {
                val valueType = schema.valueType
                val valProperties = schema.objectProps
                // An Avro map becomes an object allowing any key, with every value constrained to
                // the value type's pattern.
                JSONObjectPattern(additionalProperties = AdditionalProperties.PatternConstrained(parseAvroSchema(valueType, valProperties)))
            }
            Schema.Type.RECORD -> {
                // Constraints come from the field's object properties, and nullable fields get a
                // "?" suffix, so a field typed ["null","string"] named note becomes "note?".
                val patternMap = schema.fields.associate {
                    val isNullable = isNullableSchema(it.schema())
                    val field = if(isNullable) "${it.name()}?" else it.name()
                    field to AvroPatternFactory.parseAvroSchema(schema = it.schema(), props = it.objectProps)
                }
                JSONObjectPattern(pattern = patternMap)
            }
            else -> throw ContractException("Unsupported Avro schema type: '${schema.type.name}'")
        }


        private fun parseFloatingPoint(props: Map<String, Any>, isFloatingPoint: Boolean): NumberPattern {
            val minimum: BigDecimal? = (props[SchemaExtension.MINIMUM.extensionKey] as? Number)?.toBigDecimal()
            val maximum: BigDecimal? = (props[SchemaExtension.MAXIMUM.extensionKey] as? Number)?.toBigDecimal()
            val exclusiveMinimum: Boolean = (props[SchemaExtension.EXCLUSIVE_MINIMUM.extensionKey] as? Boolean) ?: false
            val exclusiveMaximum: Boolean = (props[SchemaExtension.EXCLUSIVE_MAXIMUM.extensionKey] as? Boolean) ?: false
            return NumberPattern(minimum = minimum, exclusiveMinimum = exclusiveMinimum,
                maximum = maximum, exclusiveMaximum = exclusiveMaximum, isDoubleFormat = isFloatingPoint)
        }

        private fun parseInteger(props: Map<String, Any>): NumberPattern {
            // Missing or non-Int bounds default to the full Int range, so INT patterns always
            // carry explicit limits, e.g. no props gives minimum -2147483648 and maximum
            // 2147483647.
            val minimum = (props[SchemaExtension.MINIMUM.extensionKey] as? Int) ?: Int.MIN_VALUE
            val maximum = (props[SchemaExtension.MAXIMUM.extensionKey] as? Int) ?: Int.MAX_VALUE
            val minimumDecimal = minimum.toBigDecimal()
            val maximumDecimal = maximum.toBigDecimal()
            val exclusiveMinimum: Boolean = (props[SchemaExtension.EXCLUSIVE_MINIMUM.extensionKey] as? Boolean) ?: false
            val exclusiveMaximum: Boolean = (props[SchemaExtension.EXCLUSIVE_MAXIMUM.extensionKey] as? Boolean) ?: false
            return NumberPattern(minimum = minimumDecimal, exclusiveMinimum = exclusiveMinimum,
                maximum = maximumDecimal, exclusiveMaximum = exclusiveMaximum, isDoubleFormat = false)
        }

        /**
         * A union counts as nullable when any branch is the Avro null type, whose name is "null".
         */
        private fun isNullableSchema(schema: Schema): Boolean = when {
            schema.type == Schema.Type.UNION -> schema.types.map { it.name }.contains("null")
            else -> schema.type == Schema.Type.NULL
        }
    }
}
