/*
 * Wraps a pattern built from an Avro schema so that values cross the wire as Avro bytes while all
 * checks run on their JSON form. generate and parse build a JSON string with the inner pattern and
 * encode it through the codec, and matches decodes bytes back to JSON before handing them to the
 * inner pattern. The Factory companion resolves the schema reference from a local file or a schema
 * registry, then builds the inner pattern from it. Most other Pattern members pass straight
 * through to the inner pattern and do no encoding.
 */
package io.ralraro.async.avro.registry

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.schemas.asyncapi.multiformat.AvroFormatSchema
import com.fasterxml.jackson.databind.ObjectMapper
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.avro.ConfluentAvroFormat
import io.ralraro.async.avro.SerializationFormat
import io.ralraro.async.config2.SchemaRegistryProps
import io.ralraro.async.message.MessageResponse
import io.ralraro.async.message.parseValue
import io.ralraro.async.pattern.AsyncApiSchemaParser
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
import kotlinx.coroutines.runBlocking
import org.apache.avro.Schema
import org.apache.avro.SchemaParser
import org.apache.avro.generic.GenericRecord
import java.io.File

/**
 * The default codec is built from the schema, the schema id and the registry kind in config. Each
 * new AvroPattern therefore gets a codec that fits those three values.
 */
class AvroPattern private constructor(
    override val pattern: Pattern,
    private val avroSchema: Schema,
    private val schemaId: Int = 0,
    private val executionMode: ExecutionMode,
    private val config: SchemaRegistryProps,
    val codec: SerializationFormat =
        SerializationFormat.FACTORY.create(avroSchema, schemaId, config.kind),
) : Pattern {

    /**
     * The inner pattern makes a structured value, which is rendered to its string literal and then
     * encoded. The result is always a BinaryValue, whatever the inner pattern produced.
     */
    override fun generate(resolver: Resolver): Value {
        val inner = pattern.generate(resolver).toStringLiteral()
        return BinaryValue(codec.serialize(inner, executionMode))
    }

    override fun matches(
        sampleData: Value?,
        resolver: Resolver,
    ): Result {
        // In mock mode the sample goes to the inner pattern unchanged, so plain non-binary values
        // can match here.
        if (resolver.mockMode) return pattern.matches(sampleData, resolver)

        // Outside mock mode only binary samples can match. They are decoded to JSON before
        // matching; bytes that do not decode fail the match.
        if (sampleData !is BinaryValue)
            return Result.Failure("The data to be matched is not in binary format: $sampleData")

        val decoded = try {
            codec.deserialize(sampleData.byteArray, executionMode)
        } catch (e: Exception) {
            return Result.Failure("The data could not be decoded with the Avro schema: ${e.message}")
        }

        // The decoded text is parsed as JSON, so the inner pattern checks structured values, not
        // one string.
        return pattern.matches(parsedJSON(decoded), resolver)
    }

    override fun parse(
        value: String,
        resolver: Resolver,
    ): Value {
        // The string is parsed by the inner pattern, rendered, parsed again and matched before
        // encoding. Only text the inner pattern accepts reaches the codec, and anything else
        // raises a ContractException carrying the match report.
        val innerJsonString = pattern.parse(value, resolver).toStringLiteral()
        val matchResult = pattern.matches(parsedValue(innerJsonString), resolver)
        if (!matchResult.isSuccess())
            throw ContractException("Provided value is not in valid format: ${matchResult.reportString()}")
        return BinaryValue(codec.serialize(innerJsonString, executionMode))
    }

    /**
     * The new wrapper keeps the schema, id, mode and config, and its codec is built again by the
     * default argument.
     */
    override fun parseToType(
        valueString: String,
        resolver: Resolver,
    ): Pattern = AvroPattern(pattern.parseToType(valueString, resolver), avroSchema, schemaId, executionMode, config)

    /**
     * Returns the decoded payload as text for the current execution mode, with no check against
     * the pattern.
     */
    fun decodeBytes(bytes: ByteArray): String = codec.deserialize(bytes, executionMode)

    /**
     * Decodes to an Avro GenericRecord rather than text; toMessage uses this for the Confluent
     * format.
     */
    fun toRecord(bytes: ByteArray): GenericRecord = codec.deserializeRecord(bytes, executionMode)

    /**
     * Binary values are decoded and then parsed by the inner pattern into typed values. Other
     * values come back unchanged and are never matched.
     */
    fun parseBinary(value: Value, resolver: Resolver): Value {
        return when (value) {
            is BinaryValue -> pattern.parse(decodeBytes(value.byteArray), resolver)
            else -> value
        }
    }

    /**
     * Unlike parseBinary, this uses the generic parseValue, so the result carries no type
     * information from the inner pattern.
     */
    fun toJsonValue(value: Value): Value {
        return when (value) {
            is BinaryValue -> parseValue(decodeBytes(value.byteArray))
            else -> value
        }
    }

    /**
     * Binary values are already encoded and pass through as-is, except for the Confluent format.
     * Other values are encoded by the codec.
     */
    fun toMessage(value: Value): MessageResponse {
        return when (value) {
            // The Confluent serializer frames a record itself, so it gets the decoded record.
            is BinaryValue -> if (codec is ConfluentAvroFormat) MessageResponse.RecordPayload(toRecord(value.byteArray)) else MessageResponse.BinaryPayload(value.byteArray)
            else -> codec.toMessage(value.toStringLiteral(), executionMode)
        }
    }

    companion object Factory {
        /**
         * Pairs a parsed schema with the id that goes to the codec. Schemas loaded from files
         * always get id 0.
         */
        data class SchemaWithId(val schemaId: Int, val schema: Schema)

        private const val SCHEMA_REGISTRY_URL_PLACEHOLDER = "<SCHEMA_REGISTRY_URL>"

        /**
         * Only a Reference is accepted. Any other schema object raises a plain Exception rather
         * than a ContractException.
         */
        fun create(schema: AvroFormatSchema, file: File, mode: ExecutionMode, config: SchemaRegistryProps): AvroPattern {
            val reference: Any = schema.schema
            if (reference !is Reference)
                throw Exception(
                    "This Avro schema format is not supported. Please provide the schema either as a file reference or via a Schema Registry URL reference.",
                )
            // References containing the placeholder are fetched from the configured schema registry
            val (id, avroSchema) =
                when {
                    // The placeholder may sit anywhere in the ref. Every ref without it is treated
                    // as a file path.
                    reference.ref.contains(SCHEMA_REGISTRY_URL_PLACEHOLDER) -> fetchFromRegistry(reference.ref, config)
                    else -> loadFromFile(reference.ref, file)
                }
            // The schema's object-level properties are passed along so the parser can use them
            // when building the pattern.
            val pattern = AsyncApiSchemaParser.parseAvroSchema(avroSchema,
                avroSchema.objectProps)
            return AvroPattern(pattern, avroSchema, id, mode, config)
        }

        private fun loadFromFile(path: String, file: File): SchemaWithId {
            try {
                // An absolute path is used as it is. A relative one is resolved against the folder
                // holding the given file, so "avro/user.avsc" next to "/specs/api.yaml" becomes
                // "/specs/avro/user.avsc". A file with no parent folder fails.
                val resolved = if (File(path).isAbsolute) File(path) else file.absoluteFile.parentFile?.resolve(path) ?: error("Invalid path: ${file.path}")

                val schema = SchemaParser().parse(resolved).mainSchema()

                return SchemaWithId(0, schema)
            } catch (e: Throwable) {
                val errorMessage = e.message.orEmpty()
                val fullMessage = "Some error occurred while retrieving schema from '$path': $errorMessage"
                consoleLogWithTag(fullMessage)
                throw ContractException(fullMessage)
            }
        }

        private fun fetchFromRegistry(path: String, config: SchemaRegistryProps): SchemaWithId {
            // A missing URL is raised before the try block, so it does not get the "Some error
            // occurred" wrapping.
            val registryUrl = config.url ?: throw ContractException("Schema registry URL is not provided in the Ralraro configuration file.")
            // Every occurrence of the placeholder is replaced with the configured registry URL.
            val fullUrl = path.replace(SCHEMA_REGISTRY_URL_PLACEHOLDER, registryUrl)
            // A ref to a version's bare schema text ("/schema") is read through the version
            // itself, which carries the schema id beside the schema.
            val versionUrl = fullUrl.removeSuffix("/schema")
            return try {
                val username = config.username
                val password = config.password
                // Only the username is logged; the password is always masked.
                debugLogWithTag("Schema registry username and password: $username:****")
                val responseText =
                    runBlocking {
                        // A new CIO client is opened for each fetch and closed by use when the
                        // block ends.
                        HttpClient(CIO).use { client ->
                            consoleLogWithTag("Retrieving the schema from '$fullUrl'...")
                            // Basic auth is sent only when both username and password are set; the
                            // header holds the Base64 of "username:password".
                            val authHeaderValue =
                                if (username != null && password != null) {
                                    java.util.Base64.getEncoder()
                                        .encodeToString("$username:$password".toByteArray())
                                } else {
                                    null
                                }
                            authHeaderValue?.let { debugLogWithTag("Schema registry basic auth creds: ****") }
                            HttpStatement(
                                HttpRequestBuilder().apply {
                                    url(versionUrl)
                                    if (authHeaderValue != null) {
                                        headers["Authorization"] = "Basic $authHeaderValue"
                                    }
                                    method = HttpMethod.Get
                                },
                                client,
                            )
                                .execute().let {
                                    // The body text becomes the value of runBlocking and is stored
                                    // in responseText.
                                    return@runBlocking it.bodyAsText()
                                }
                        }
                    }
                consoleLogWithTag("Retrieved schema successfully from '$fullUrl'")
                // The response is read as a JSON version object only when the "/schema" suffix was
                // stripped. For a ref ending in ".../versions/1/schema" the body is JSON holding
                // "schema" and "id" fields. For any other ref the whole body is taken as the
                // schema text.
                val version = if (versionUrl != fullUrl) ObjectMapper().readTree(responseText) else null
                val schema = SchemaParser().parse(version?.path("schema")?.asText() ?: responseText).mainSchema()
                // The registry's id goes in the Confluent wire header. Any other ref, like a file
                // schema, gets id 0.
                SchemaWithId(version?.path("id")?.asInt() ?: 0, schema)
            } catch (e: Throwable) {
                val errorMessage = e.message.orEmpty()
                val fullMessage = "Some error occurred while retrieving schema from '$fullUrl': $errorMessage"
                consoleLogWithTag(fullMessage)
                throw ContractException(fullMessage)
            }
        }
    }

    /**
     * List matching goes to the inner pattern unchanged and does not decode any binary elements.
     */
    override fun matches(
        sampleData: List<Value>,
        resolver: Resolver,
    ): ConsumeResult<Value, Value> = pattern.matches(sampleData, resolver)

    /**
     * This returns the inner pattern's value without Avro encoding, unlike generate.
     */
    override fun generateWithAll(resolver: Resolver): Value = pattern.generateWithAll(resolver)

    /**
     * The patterns produced here are the inner pattern's own and are not wrapped in AvroPattern.
     * Values they generate are therefore not encoded.
     */
    override fun newBasedOn(
        row: Row,
        resolver: Resolver,
    ): Sequence<ReturnValue<Pattern>> = pattern.newBasedOn(row, resolver)

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.newBasedOn(resolver)

    /**
     * Negative patterns are likewise the inner pattern's and come back unwrapped.
     */
    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration,
    ): Sequence<ReturnValue<Pattern>> = pattern.negativeBasedOn(row, resolver, config)

    /**
     * The set comes from the inner pattern, and the Avro wrapper does not appear in it.
     */
    override fun patternSet(resolver: Resolver): List<Pattern> = pattern.patternSet(resolver)

    /**
     * Compatibility checks compare the inner patterns only; the schema and codec play no part.
     */
    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result = pattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>,
    ): ConsumeResult<Pattern, Pattern> = pattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>,
    ): Result = pattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)

    override fun listOf(
        valueList: List<Value>,
        resolver: Resolver,
    ): Value = pattern.listOf(valueList, resolver)

    /**
     * The nullable form is built from the inner pattern and loses the Avro wrapper.
     */
    override fun toNullable(defaultValue: String?): Pattern = pattern.toNullable(defaultValue)

    /**
     * Substitutions are resolved on the JSON-level value by the inner pattern.
     */
    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?,
    ): ReturnValue<Value> = pattern.resolveSubstitutions(substitution, value, resolver, key)

    override fun getTemplateTypes(
        key: String,
        value: Value,
        resolver: Resolver,
    ): ReturnValue<Map<String, Pattern>> = pattern.getTemplateTypes(key, value, resolver)

    /**
     * Blanks are filled by the inner pattern, and the result stays unencoded.
     */
    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean,
    ): ReturnValue<Value> = pattern.fillInTheBlanks(value, resolver, removeExtraKeys)

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?,
    ): Pattern = pattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)

    /**
     * The alias and the type name below both report the inner pattern's, so this wrapper is
     * invisible by type.
     */
    override val typeAlias: String?
        get() = pattern.typeAlias

    override val typeName: String
        get() = pattern.typeName

    override fun eliminateOptionalKey(
        value: Value,
        resolver: Resolver,
    ): Value = pattern.eliminateOptionalKey(value, resolver)

    /**
     * Fixed values come from the inner pattern and are not encoded.
     */
    override fun fixValue(
        value: Value,
        resolver: Resolver,
    ): Value = pattern.fixValue(value, resolver)

    /**
     * The pattern built from a value is the inner pattern's result, not an AvroPattern.
     */
    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern,
    ): Pattern = pattern.patternFrom(value, resolver, parseValueToType)
}
