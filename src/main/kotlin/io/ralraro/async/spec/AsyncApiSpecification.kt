/*
 * Turns an AsyncAPI 2.6 YAML document into ralraro patterns and send/receive scenarios. The
 * companion builders check for a top-level "asyncapi" key with SnakeYAML, apply
 * massageSpecIntoParseableForm, and map the text into the AsyncAPI model with a Jackson YAML
 * mapper. toAsyncFeature then walks the channels into channel, operation and message patterns with
 * their inline examples. It converts components.schemas into patterns keyed "(Name)" and pairs
 * publish and subscribe examples that share a name into scenarios, adding any scenarios read from
 * JSON files in an examples directory. Every schema goes through toRalraroPattern, which tries
 * message refs, other refs, oneOf, allOf and plain types in that order.
 */
package io.ralraro.async.spec

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.ChannelItem
import com.asyncapi.v2._6_0.model.channel.Parameter
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.channel.message.OneOfMessages
import com.asyncapi.v2._6_0.model.channel.operation.Operation
import com.asyncapi.v2._6_0.model.component.Components
import com.asyncapi.schemas.asyncapi.AsyncAPISchema as Schema
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.feature.AsyncFeature
import io.ralraro.async.models.KafkaMessage
import io.ralraro.async.models.MessageExample
import io.ralraro.async.models.OperationType
import io.ralraro.async.patterns.ChannelPattern
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.patterns.OperationPattern
import io.ralraro.async.scenario.AsyncScenario
import io.ralraro.async.scenario.SendReceiveScenario
import io.ralraro.async.utils.EXAMPLES_DIR
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.EnumPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import java.io.File
import org.yaml.snakeyaml.Yaml

/**
 * Name of a system property. When it holds exactly "true", getResolver builds a resolver that
 * ignores keys the schema does not declare.
 */
const val EXTENDED_SCHEMA: String = "EXTENDED_SCHEMA"

/**
 * Strips one trailing "?", the marker this code puts on optional property keys. For example, "id?"
 * gives "id" and "id" stays "id". removeSuffix drops only a single occurrence, so "id??" gives
 * "id?".
 */
fun withoutOptionality(key: String): String {
    return key.removeSuffix("?")
}

// A $ref schema arrives as a Reference; it stands for a schema holding only that ref.
private fun asSchema(value: Any?): Schema = if (value is Reference) Schema().apply { ref = value.ref } else value as Schema

/**
 * asyncSpecFilePath stays null when the spec comes from text. In that case no externalised example
 * files are looked up, and inline scenarios get an empty spec name.
 */
class AsyncApiSpecification(private val spec: AsyncAPI, private val asyncSpecFilePath: String? = null) {
    companion object {
        /**
         * Reads the whole file, rejects content without a top-level "asyncapi" key, and keeps the
         * path so examples can later be found by the file's base name.
         */
        fun fromFile(asyncApiFilePath: String): AsyncApiSpecification {
            val specContent = File(asyncApiFilePath).readText()

            if(!isAsyncAPIFile(specContent))
                throw ContractException("Ignoring provided spec as it is not an async api spec")

            val spec = parse(specContent)

            return AsyncApiSpecification(spec, asyncApiFilePath)
        }

        /**
         * Builds from raw YAML text with no path, so only inline examples can produce scenarios.
         */
        fun fromSpec(specContent: String): AsyncApiSpecification {
            val spec = parse(specContent)

            return AsyncApiSpecification(spec)
        }

        /**
         * Checks the "asyncapi" key, reshapes the text, then lets Jackson map the YAML onto the
         * AsyncAPI model classes.
         */
        private fun parse(specContent: String): AsyncAPI {
            if(!isAsyncAPIFile(specContent))
                throw ContractException("Ignoring provided spec as it is not an async api spec")

            val massagedSpec = massageSpecIntoParseableForm(specContent)

            return ObjectMapper(YAMLFactory()).readValue(massagedSpec, AsyncAPI::class.java)
        }

        private fun isAsyncAPIFile(yamlFileContents: String): Boolean {
            // SnakeYAML loads the top level as a map, so only the presence of the "asyncapi" key
            // is tested, not its version value.
            val yaml = Yaml().load<Map<String, Any>>(yamlFileContents)
            return yaml.containsKey("asyncapi")
        }
    }

    /**
     * Channel patterns are built first because scenarios come from the examples collected on their
     * operations. Component schemas become the named patterns that the resolver and the feature
     * share.
     */
    fun toAsyncFeature(): AsyncFeature {
        val channelPatterns = toChannelPatterns()
        val newPatterns = parseComponentsToPatterns(spec.components)
        val resolver = getResolver(newPatterns)
        val asyncScenarios = toScenarios(channelPatterns, resolver)
        return AsyncFeature(asyncSpecFilePath, channelPatterns, asyncScenarios, newPatterns)
    }

    fun toChannelPatterns(): Map<String, ChannelPattern> {
        val channels = spec.channels

        // Keeps the spec's channel names as keys, one ChannelPattern per channel.
        return channels.mapValues {
            toChannelPattern(it.value, it.key)
        }
    }

    private fun parse(specContent: String): AsyncAPI {
        if(!isAsyncAPIFile(specContent))
            throw ContractException("Ignoring $asyncSpecFilePath as it is not an async api spec")

        val massagedSpec = massageSpecIntoParseableForm(specContent)

        return ObjectMapper(YAMLFactory()).readValue(massagedSpec, AsyncAPI::class.java)
    }

    private fun parse(asyncApiFile: File): AsyncAPI {
        val specContent = asyncApiFile.readText()
        return this.parse(specContent)
    }

    private fun isAsyncAPIFile(yamlFileContents: String): Boolean {
        val yaml = Yaml().load<Map<String, Any>>(yamlFileContents)
        return yaml.containsKey("asyncapi")
    }


    /**
     * Returns an empty map when either components or its schemas are absent.
     */
    private fun parseComponentsToPatterns(components: Components?): Map<String, Pattern> {
        if (components == null) return emptyMap()

        val schemas = components.schemas ?: return emptyMap()

        // A Reference entry is followed through resolveReferenceSchema, so an alias schema yields
        // the pattern of its target.
        return schemas.mapValues { (_, value) ->
            val schema = when (value) {
                is Reference -> resolveReferenceSchema(value.ref)
                is Schema -> value
                else -> value as Schema
            }

            toRalraroPattern(schema)
        }.mapKeys { "(${it.key})" }
    }

    /**
     * Operations are keyed "publish" and "subscribe", while the OperationType text is passed down
     * into each example's operation field. A missing description becomes "".
     */
    private fun toChannelPattern(channelItem: ChannelItem, channelName: String): ChannelPattern {
        val description = channelItem.description ?: ""
        val operationPatterns = mutableMapOf<String, OperationPattern>()

        if (channelItem.publish != null) operationPatterns["publish"] = toOperationPattern(channelItem.publish!!, channelName, OperationType.PUBLISH.toString())
        if (channelItem.subscribe != null) operationPatterns["subscribe"] = toOperationPattern(channelItem.subscribe!!, channelName, OperationType.SUBSCRIBE.toString())

        val parameterPatterns = parseParametersPatterns(channelItem.parameters)

        return ChannelPattern(operationPatterns, parameterPatterns, description)
    }

    /**
     * A channel without parameters gives an empty map.
     */
    private fun parseParametersPatterns(parameters: Map<String, Any>?): Map<String, Pattern> {
        if (parameters == null) return emptyMap()

        return parameters.mapValues {
            toParameterPattern(it.key, it.value)
        }
    }

    /**
     * A referenced parameter is looked up by the last segment of its ref in components.parameters.
     * If that name is absent, the cast of null throws.
     */
    private fun toParameterPattern(parameterName: String, parameter: Any?): Pattern {
        val parameter: Parameter = if (parameter is Reference) {
            val refKey = nameFromRef(parameter)
            spec.components?.parameters?.get(refKey) as Parameter
        } else if (parameter is Parameter) {
            parameter
        } else {
            throw ContractException("The type specified for $parameterName is not recognized,  currently inline parameter or reference is supported")
        }

        val parameterSchema = asSchema(parameter.schema)
        // Takes the last path segment of a schema ref. For example, "#/components/schemas/UserId"
        // gives "UserId"; an inline schema gives null.
        val parameterRefKey = parameterSchema.ref?.split("/")?.last()

        return extractParameterPattern(parameterName, parameterRefKey, parameterSchema)
    }

    /**
     * With a ref key, the named component schema is converted; otherwise the inline schema is.
     * Only this one ref level is looked up here; deeper refs are handled by toRalraroPattern.
     */
    private fun extractParameterPattern(parameterName: String, parameterRefKey: String?, parameter: Schema): Pattern {
        return if (parameterRefKey != null) {
            toRalraroPattern(spec.components?.schemas?.get(parameterRefKey)!!)
        } else {
            toRalraroPattern(parameter)
        }
    }

    private fun toOperationPattern(operation: Operation, channelName: String, operationName:String): OperationPattern {
        // Missing operationId and description become "" rather than null.
        val operationId = operation.operationId ?: ""
        val description = operation.description ?: ""

        val (messagePattern, examples) = toMessagePattern(operation.message, channelName, operationName)

        return OperationPattern(messagePattern, examples, operationId, description)
    }

    private fun toMessagePattern(
        message: Any?,
        channelName: String,
        operationName: String
    ): Pair<MessagePattern, List<MessageExample>> {
        if (message == null) throw ContractException("Message definition missing")
        // Each helper returns null when the message is not of its type, so the elvis chain tries
        // an inline Message, then OneOfMessages, then a Reference. Only a value matching none of
        // them throws.
        return message(message, channelName, operationName) ?: oneOfMessages(message, channelName, operationName) ?: referenceToMessage(message, channelName, operationName) ?: throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
    }

    private fun referenceToMessage(message: Any?, channelName: String, operationName: String): Pair<MessagePattern, List<MessageExample>>? {
        if (message !is Reference) return null

        // The message is fetched from components.messages by the last segment of the ref. Its
        // payload and headers are then treated the same way as an inline message's.
        val refKey = nameFromRef(message)
        val messageFromRef = spec.components?.messages?.get(refKey) as Message

        val examples = messageFromRef.examples
        val payloadPattern = messageFromRef.payload?.let { payload -> toRalraroPattern(payload) }
        val headersPattern = messageFromRef.headers?.let { headers -> toHeadersPattern(headers) }

        val messagePattern = MessagePattern(payloadPattern, headersPattern)
        val messageExamples = parseMessageExamples(messageFromRef, messagePattern, channelName, operationName)

        return Pair(messagePattern, messageExamples)
    }

    private fun oneOfMessages(message: Any?, channelName: String, operationName: String): Pair<MessagePattern, List<MessageExample>>? {
        if (message !is OneOfMessages) return null

        val oneOf = message.oneOf
        // Each alternative gets a name: the last ref segment for a Reference, or the message name
        // for an inline Message.
        val namedMessages = oneOf.map { oneOfMessage ->
            when {
                oneOfMessage is Reference -> Pair(nameFromRef(oneOfMessage), oneOfMessage)
                oneOfMessage!= null && oneOfMessage is Message -> Pair(nameFromMessage(oneOfMessage), oneOfMessage)
                else -> throw ContractException("OneOfMessages did not have a 200 response")
            }
        }

        // Prefer a message whose name marks a 2xx response, otherwise take the first one
        val successMessage = namedMessages.find { (name, _) -> name.startsWith("20") }?.second ?: message.oneOf.first()
        // Recursing through toMessagePattern lets a chosen Reference go through referenceToMessage
        // and an inline choice through message. For example, names ["404", "200"] pick the second
        // entry; ["error"] falls back to the first.
        return toMessagePattern(successMessage, channelName, operationName)
    }

    private fun message(message: Any?, channelName: String, operationName: String): Pair<MessagePattern, List<MessageExample>>? {
        // Headers stay null when absent, so MessagePattern can hold a payload with no headers
        // pattern.
        if (message !is Message) return null
        // The payload is a Schema or a Reference to one.
        val payloadPattern = message.payload?.let { payload -> toRalraroPattern(payload) }
        val headersPattern = message.headers?.let { headers -> toHeadersPattern(headers) }
        val messagePattern = MessagePattern(payloadPattern, headersPattern)

        val messageExamples = parseMessageExamples(message, messagePattern, channelName, operationName)

        return Pair(messagePattern, messageExamples)
    }

    /**
     * A headers Reference is resolved against components.schemas by its last segment. Anything
     * other than a Reference or Schema is rejected.
     */
    private fun toHeadersPattern(headers: Any): Pattern {
        val headers: Schema = if (headers is Reference) {
            val refKey = nameFromRef(headers)
            spec.components?.schemas?.get(refKey) as Schema
        } else if (headers is Schema) {
            headers
        } else {
            throw ContractException("Unsupported header type")
        }

        val headerRefKey = headers.ref?.split("/")?.last()

        return extractHeadersPattern(headerRefKey, headers)
    }

    /**
     * Follows chains of schema refs by name until a schema has no ref, then converts that last
     * schema. For example, A refers to B and B is plain, so B's pattern is returned. Being
     * tailrec, long chains run as a loop.
     */
    private tailrec fun extractHeadersPattern(headerRefKey: String?, headers: Schema): Pattern {
        return if (headerRefKey != null) {
            val headerSchema = spec.components?.schemas?.get(headerRefKey) as Schema
            val headerSchemaRefKey = headerSchema.ref?.split("/")?.last()

            extractHeadersPattern(headerSchemaRefKey, headerSchema)
        } else {
            toRalraroPattern(headers)
        }
    }

    private fun parseMessageExamples(message: Message, messagePattern: MessagePattern, channelName: String, operationName: String): List<MessageExample> {
        // A message without examples yields an empty list.
        return message.examples?.map {
            if(it.payload == null) {
                throw NotImplementedError("Payload is not provided in one of the examples")
            }

            // Header values are turned into strings with toString. Missing headers become an empty
            // map.
            val headers = it.headers?.mapValues { (_, value) -> value.toString() } ?: emptyMap()
            // Map and list payloads are serialised to JSON text with a fresh ObjectMapper; scalar
            // payloads use toString. A missing example name becomes "".
            if (it.payload is Map<*, *> || it.payload is List<*>) {
                MessageExample(it.name ?: "", ObjectMapper().writeValueAsString(it.payload), messagePattern, channelName, operationName, headers)
            } else {
                MessageExample(it.name ?: "", it.payload.toString(), messagePattern, channelName, operationName, headers)
            }
        } ?: emptyList()
    }

    private fun nameFromMessage(message: Message): String {
        // Only the part after the last "/" of the name is used, so a path-like name such as
        // "responses/200" yields "200".
        val name = message.name ?: throw ContractException("Message name is missing")
        return getRefName(name)
    }

    private fun nameFromRef(ref: Reference): String {
        return getRefName(ref.ref)
    }

    private fun resolveMessageRefAndParse(ref: String?): Pattern? {
        ref ?: return null

        // Only refs into components/messages are handled here. Every other ref returns null, so
        // toRalraroPattern moves on to resolveRefAndParse.
        if(!ref.startsWith("#/components/messages/")) return null

        val referencedSchema = resolveReferenceSchema(ref)

        return toRalraroPattern(referencedSchema)
    }

    /**
     * Any remaining ref becomes a DeferredPattern named "(Name)", the same key form used by
     * parseComponentsToPatterns, instead of converting the target schema in place.
     */
    private fun resolveRefAndParse(ref: String?): Pattern? {
        ref ?: return null

        val refName = getRefName(ref)
        val patternName = "($refName)"
        return DeferredPattern(patternName)
    }

    private fun toRalraroPattern(schemaOrReference: Any): Pattern {
        val schema = asSchema(schemaOrReference)
        // The order matters. resolveRefAndParse accepts every ref, so message refs must be tried
        // first to be replaced by their payload schema.
        return resolveMessageRefAndParse(schema.ref) ?:
        resolveRefAndParse(schema.ref) ?:
        oneOf(schema.oneOf) ?:
        allOf(schema) ?:
        anyOtherSchema(schema)
    }


    /**
     * Merges the properties of all flattened allOf parts into one object pattern. In the fold, a
     * key already present without "?" keeps its first value. A required key replaces an earlier
     * optional one: "id?" then "id" leaves just "id". Two optional entries "id?" end with the
     * later value.
     */
    private fun allOf(schema: Schema): Pattern? {
        if (schema.allOf == null) return null

        // Refs inside allOf are expanded first, so properties of referenced schemas join the
        // merge.
        val deepListOfAllOfs = resolveDeepAllOfs(schema)
        val schemaProperties: Map<String, Pattern> = deepListOfAllOfs.flatMap { schemaToProcess ->
            val requiredFields = schemaToProcess.required ?: emptyList()

            val properties: Map<String, Pattern> = toSchemaProperties(schemaToProcess, requiredFields)
            properties.toList()
        }.fold(emptyMap()) { acc, (key, value) ->
            val keyWithoutOptionality = withoutOptionality(key)

            when {
                acc.containsKey(keyWithoutOptionality) -> acc
                keyWithoutOptionality == key -> acc - "$keyWithoutOptionality?" + Pair(key, value)
                else -> acc + Pair(key, value)
            }
        }

        return toJSONObjectPattern(schemaProperties)
    }

    /**
     * A schema without allOf returns itself. Ref entries are resolved and flattened recursively,
     * while inline entries are taken as they are.
     */
    private fun resolveDeepAllOfs(schema: Schema): List<Schema> {
        val allOfEntries = schema.allOf ?: return listOf(schema)

        return allOfEntries.flatMap { constituentSchema ->
            if(constituentSchema.ref != null) {
                val referredSchema = resolveReferenceSchema(constituentSchema.ref!!)
                resolveDeepAllOfs(referredSchema)
            }
            else {
                listOf(constituentSchema)
            }
        }
    }

    /**
     * Handles a type list that includes "null". For example, ["string", "null"] gives AnyPattern
     * of StringPattern and NullPattern. Lists with zero or several other types return null, and so
     * do lists without "null".
     */
    private fun nullable(schema: Schema): Pattern? {
        val type = schema.type
        if(type is ArrayList<*>) {
            val types = type.toList()

            if(types.contains("null")) {
                val otherTypes = types.filter { it != "null" }
                if(otherTypes.count() != 1) return null

                // The shared Schema object holds the single type only while it is converted, so any
                // later conversion of the same schema sees the list again.
                schema.type = otherTypes.single()
                val pattern = try { toRalraroPattern(schema) } finally { schema.type = type }

                return AnyPattern(listOf(pattern, NullPattern))
            }
        }

        return null
    }

    /**
     * Only string schemas turn enum values into an EnumPattern, with each value stringified.
     * "integer" is a NumberPattern without double format, and "number" uses the default.
     */
    private fun anyOtherSchema(schema: Schema) : Pattern {
        return when (schema.type) {
            "string" -> {
                val enumValues = schema.enumValue
                if(enumValues != null) {
                    val ralraroValues = enumValues.map { StringValue(it.toString()) }
                    EnumPattern(ralraroValues)
                } else {
                    StringPattern()
                }
            }
            "integer" -> NumberPattern(isDoubleFormat = false)
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> createJsonObjectPattern(schema)
            "array" -> createListPattern(schema)
            "null" -> NullPattern
            else -> constValue(schema.constValue) ?: nullable(schema) ?: throw ContractException("No type was specified")
        }
    }

    /**
     * Builds an exact-match pattern for string, number or boolean constants. Any other const type,
     * or none, returns null.
     */
    private fun constValue(constValue: Any?): Pattern? {
        return when(constValue) {
            is String -> ExactValuePattern(StringValue(constValue))
            is Number -> ExactValuePattern(NumberValue(constValue))
            is Boolean -> ExactValuePattern(BooleanValue(constValue))
            else -> null
        }
    }

    /**
     * Each alternative is converted recursively and any one of them may match. A null list returns
     * null so the caller's chain continues.
     */
    private fun oneOf(oneOf: List<Schema>?): Pattern? {
        if (oneOf == null) return null

        val oneOfPatterns = oneOf.map { item ->
            toRalraroPattern(item)
        }

        return AnyPattern(oneOfPatterns)
    }

    /**
     * A ref in items is resolved right away to the concrete schema, so list items are built inline
     * rather than as a deferred named pattern.
     */
    private fun createListPattern(schema: Schema): Pattern {
        val items = (schema.items as Schema)

        items.ref?.let { ref ->
            val itemSchema = resolveReferenceSchema(ref)
            return ListPattern(toRalraroPattern(itemSchema))
        }

        return ListPattern(toRalraroPattern(items))
    }

    /**
     * Properties not listed in required get the "?" optional marker from toSchemaProperties.
     */
    private fun createJsonObjectPattern(payload: Schema): JSONObjectPattern {
        val requiredProperties = payload.required ?: emptyList()
        val patterns = toSchemaProperties(payload, requiredProperties)
        return JSONObjectPattern(patterns)
    }

    private fun toSchemaProperties(payload: Schema, requiredProperties: List<String>): Map<String, Pattern> {
        val properties = payload.properties ?: emptyMap()

        // For example, with required ["id"], properties id and note give the keys "id" and
        // "note?".
        return properties.map { (propertyName, propertyType) ->
            val newPropertyName = if (requiredProperties.contains(propertyName))
                propertyName
            else
                "$propertyName?"

            val pattern = try {
                toRalraroPattern(propertyType)
            } catch (e: Throwable) {
                throw ContractException("Error parsing key \"${propertyName}\"", exceptionCause = e)
            }

            newPropertyName to pattern
        }.toMap()
    }

    /**
     * Gives back a concrete Schema. A message ref yields its payload schema, following a payload
     * ref if it has one. A schema entry that is itself a Reference is followed until a Schema is
     * reached. The path is matched by substring and the name by its last segment.
     */
    private fun resolveReferenceSchema(referencePath: String): Schema {
        val refName = getRefName(referencePath)

        if (referencePath.contains("components/messages")) {
            val message = spec.components?.messages?.get(refName) as Message
            return (message.payload as? Reference)?.let { resolveReferenceSchema(it.ref) } ?: message.payload as Schema
        }

        if (referencePath.contains("components/schemas")) {
            val ref = spec.components?.schemas?.get(refName)
            if(ref is Reference) {
                return resolveReferenceSchema(ref.ref)
            }

            return ref as Schema
        }

        throw ContractException("Referenced entity: $referencePath not found in either components/messages and component/schemas")
    }

    private fun getRefName(referencePath: String): String {
        return referencePath.split("/").last()
    }

    private fun toScenarios(channelPatterns: Map<String, ChannelPattern>, resolver: Resolver): List<AsyncScenario> {
        // Flattens the inline examples of every channel and operation into AsyncExample records
        // that carry their channel, operation, payload and headers.
        val inlineExamples: List<AsyncExample> = channelPatterns.flatMap { (channelName, channelPattern) ->
            channelPattern.operationPatterns.flatMap { (operation, operationPattern) ->
                operationPattern.examples.map {
                    AsyncExample(it.name, channelName, operation, it.payload, it.headers)
                }
            }
        }

        // External example files apply only when the spec came from a file. Each file is tagged
        // with the spec's base name.
        val scenariosBasedOnExternalisedExamples: List<AsyncScenario> = filesWithExternalisedExamples().mapNotNull { file ->
            if(asyncSpecFilePath == null) null else
                SendReceiveScenario.from(file, File(asyncSpecFilePath).nameWithoutExtension)
        }

        val asyncExamplesScenarios = scenariosFrom(inlineExamples)

        // Scenarios from inline examples come before those from files.
        return asyncExamplesScenarios + scenariosBasedOnExternalisedExamples
    }

    private fun scenariosFrom(examples: List<AsyncExample>): List<AsyncScenario> {
        // Examples are grouped by name. A group becomes a scenario only when it has a publish
        // example and at least one subscribe example. The first publish is the sent message and
        // every subscribe is expected. For example, "order" with one publish and two subscribes
        // gives one scenario expecting two messages.
        return examples.groupBy { it.name }.entries.mapNotNull { (exampleGroupName, examples) ->
            val publishExample = examples.find { it.operation == OperationType.PUBLISH.toString() }
            val subscribeExamples = examples.filter { it.operation == OperationType.SUBSCRIBE.toString() }

            if (publishExample != null && subscribeExamples.isNotEmpty()) {
                SendReceiveScenario(
                    asyncSpecFilePath?.let { File(it).nameWithoutExtension } ?: "",
                    publishExample.name,
                    KafkaMessage(publishExample.channelName, publishExample.payload, publishExample.headers),
                    subscribeExamples.map { KafkaMessage(it.channelName, it.payload, it.headers) }
                )
            } else {
                null
            }
        }
    }

    private fun filesWithExternalisedExamples(): List<File> {
        if(asyncSpecFilePath == null) return emptyList()

        val asyncSpecFileName = File(asyncSpecFilePath).nameWithoutExtension

        // For a spec "orders.yaml" with EXAMPLES_DIR=/data, this gives "/data/ralraro/orders".
        val testDataDirPath = System.getProperty(EXAMPLES_DIR)?.let { "$it/ralraro/$asyncSpecFileName" }.orEmpty()
        // An unset property leaves the path blank, so nothing is searched.
        if (testDataDirPath.isBlank()) return emptyList()

        val testsDir = File(testDataDirPath)

        // Keeps only regular files ending in .json. listFiles gives null when the directory is
        // missing, which yields an empty list.
        return testsDir.listFiles()?.filter { it.isFile && it.extension == "json" } ?: emptyList()
    }

    private fun getResolver(newPatterns: Map<String, Pattern>): Resolver {
        // Both resolvers share the component patterns, and the property only adds the choice to
        // ignore unexpected keys.
        return if(System.getProperty(EXTENDED_SCHEMA) == "true")
            Resolver(newPatterns = newPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        else
            Resolver(newPatterns = newPatterns)
    }

    private fun generateExamplesForResiliencyTests(
        channelPatterns: Map<String, ChannelPattern>,
        resolver: Resolver,
        exampleNamePrefix: String,
        generateNewPatterns: (MessagePattern, String) -> Sequence<MessagePattern>
    ): List<AsyncExample> {
        val messageExamples: List<MessageExample> = channelPatterns.flatMap { it.value.getMessageExamples() }
        val publishExamples = messageExamples.filter { it.operation == OperationType.PUBLISH.toString() }

        return publishExamples.flatMap { example ->
            generateNewPatterns(example.pattern, example.payload).flatMapIndexed { index, newPattern ->
                val messageExampleName = "[$index] ($exampleNamePrefix) ${example.name}"

                val newMessageExample = newPattern.generate(example, resolver)
                val newPublishExample =
                    AsyncExample(messageExampleName, example.topic, example.operation, newMessageExample?.payload ?: "", newMessageExample?.headers?: emptyMap())
                val newSubscribeExamples = messageExamples.filter {
                    it.name == example.name && it.operation == OperationType.SUBSCRIBE.toString()
                }.map {
                    AsyncExample(messageExampleName, it.topic, it.operation, it.payload, it.headers)
                }

                newSubscribeExamples + newPublishExample
            }.toList()
        }
    }
}
