/*
 * Reads an AsyncAPI YAML file into the asyncapi-core model and turns its channels and component
 * schemas into ralraro patterns, from which Kafka publish tests are derived. The file is parsed
 * once, when the object is constructed. toAsyncFeature pairs a per-channel ChannelPattern map with
 * component patterns keyed as "(Name)". Every schema goes through toRalraroPattern, which tries
 * message refs, other refs as deferred named patterns, oneOf, allOf and then plain types, in that
 * order, recursing through properties and items. generateTests builds on toAsyncFeature and uses
 * only "publish" operations: it parses the examples when there are any and generates payloads when
 * there are none.
 */
package io.ralraro.kafka.mock.spec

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
import io.ralraro.core.pattern.AnyPattern
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.StringPattern
import io.ralraro.core.pattern.toJSONObjectPattern
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.kafka.mock.AsyncAPITest
import io.ralraro.kafka.mock.AsyncFeature
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern
import io.ralraro.kafka.mock.patterns.OperationPattern
import org.yaml.snakeyaml.Yaml
import java.io.File

class AsyncApiSpecification(asyncApiFile: String) {
    /**
     * Parsed eagerly, so constructing this object throws ContractException for a YAML file without
     * a top-level "asyncapi" key, and file or YAML errors propagate from the constructor.
     */
    private var spec: AsyncAPI = parse(asyncApiFile)

    /**
     * The text is read as YAML twice: SnakeYAML loads it only for the root-key check, and
     * Jackson's YAML mapper builds the model from the massaged text.
     */
    private fun parse(asyncApiFile: String): AsyncAPI {
        val specContents = File(asyncApiFile).readText()

        if (!isAsyncAPIFile(specContents))
            throw ContractException("Ignoring $asyncApiFile as it is not an async api spec")

        val massagedSpec = massageSpecIntoParseableForm(specContents)

        return ObjectMapper(YAMLFactory()).readValue(massagedSpec, AsyncAPI::class.java)
    }

    private fun isAsyncAPIFile(yamlFileContents: String): Boolean {
        val yaml = Yaml().load<Map<String, Any>>(yamlFileContents)
        // Only the presence of the key is checked; its version value is never looked at.
        return yaml.containsKey("asyncapi")
    }

    /**
     * The component keys line up with the names carried by DeferredPatterns:
     * "#/components/schemas/Order" becomes DeferredPattern("(Order)"), and the Order schema is
     * stored under the key "(Order)".
     */
    fun toAsyncFeature(): AsyncFeature {
        val channelPatterns = toChannelPatterns()
        val newPatterns = parseComponentsToPatterns(spec.components)

        return AsyncFeature(
            channelPatterns,
            newPatterns
        )
    }

    private fun parseComponentsToPatterns(components: Components?): Map<String, Pattern> {
        // A spec with no components, or components without schemas, yields an empty map.
        if (components?.schemas == null) {
            return mapOf()
        }

        // A schema entry that is itself a $ref is followed to its target, so the alias key maps to
        // the target's pattern.
        val patterns = components.schemas!!.mapValues { (_, schemaFromList) ->
            val schema = when (schemaFromList) {
                is Reference -> resolveReferenceSchema(schemaFromList.ref)
                else -> schemaFromList as Schema
            }
            toRalraroPattern(schema)
        }

        return patterns.mapKeys { "(${it.key})" }
    }

    fun toChannelPatterns(): Map<String, ChannelPattern> {
        // Channel names, which are the topics, become the keys of the result.
        val channels = spec.channels as Map<String, ChannelItem>

        return channels.mapValues { toChannelPattern(it.value) }
    }

    private fun toChannelPattern(channelItem: ChannelItem): ChannelPattern {
        val description = channelItem.description ?: ""

        val operationPatterns = mutableMapOf<String, OperationPattern>()

        // Operations are stored under the literal keys "publish" and "subscribe"; generateTests
        // reads only "publish".
        if (channelItem.publish != null)
            operationPatterns.put("publish", toOperationPattern(channelItem.publish!!))
        if (channelItem.subscribe != null)
            operationPatterns.put("subscribe", toOperationPattern(channelItem.subscribe!!))

        val parameterPatterns = parseParametersPatterns(channelItem.parameters)

        return ChannelPattern(
            operationPatterns,
            parameterPatterns,
            description
        )
    }

    /**
     * Null parameters give an empty map, and each key stays the parameter name.
     */
    private fun parseParametersPatterns(parameters: MutableMap<String, Any>?): Map<String, Pattern> {
        return parameters?.mapValues { (parameterName, parameter) ->
            toParameterPattern(parameterName, parameter) } ?: emptyMap()
    }

    private fun toParameterPattern(parameterName: String, parameter: Any): Pattern {
        return when (parameter) {
            is Reference -> {
                // A referenced parameter is looked up in components.parameters by the last segment
                // of its ref; a missing entry fails the cast.
                val refKey: String = nameFromRef(parameter)
                val parameterFromRef = spec.components?.parameters?.get(refKey) as Parameter
                val parameterSchema = asSchema(parameterFromRef.schema)
                // When the parameter's schema is itself a $ref, only the name after the last "/"
                // is kept, for a direct lookup.
                val parameterRefKey = parameterSchema.ref?.split("/")?.last()
                extractParameterPattern(parameterName, parameterRefKey, parameterSchema)
            }
            is Parameter -> {
                val parameterSchema = asSchema(parameter.schema)
                val parameterRefKey = parameterSchema.ref?.split("/")?.last()
                extractParameterPattern(parameterName, parameterRefKey, parameterSchema)
            }
            else -> throw ContractException("The type specified for $parameterName is not recognized,  " +
                    "currently inline parameter or reference is supported")
        }
    }

    /**
     * With a ref key, the schema is fetched from components.schemas by that name and converted in
     * place, so the ref is followed one level instead of becoming a DeferredPattern; without one,
     * the inline schema is converted.
     */
    private fun extractParameterPattern(parameterName: String, parameterRefKey: String?, parameter: Schema): Pattern {
        return if (parameterRefKey != null) {
            val parameter =
                spec.components?.schemas?.get(parameterRefKey) as Schema
            toRalraroPattern(parameter)
        } else {
            toRalraroPattern(parameter)
        }
    }

    private fun toOperationPattern(operation: Operation): OperationPattern {
        // A missing operationId or description becomes "".
        val operationId = operation.operationId ?: ""
        val description = operation.description ?: ""

        val operationMessage = operation.message
        val (messagePattern, examples) = toMessagePattern(operationMessage)

        return OperationPattern(
            messagePattern,
            examples,
            operationId,
            description
        )
    }

    /**
     * Each helper returns null when the value is not its form, so the first of inline message,
     * oneOf or Reference that matches wins; a null message throws.
     */
    private fun toMessagePattern(message: Any?): Pair<MessagePattern, List<String>> =
        message?.let {
            message(it) ?: oneOfMessages(it) ?: referenceToMessage(it)
                ?: throw ContractException("Message type not recognized, currently inline message, oneOf or reference supported")
        } ?: throw ContractException("Message definition missing")

    private fun referenceToMessage(message: Any): Pair<MessagePattern, List<String>>? {
        if (message !is Reference)
            return null

        // The message is looked up in components.messages by the last path segment only; the rest
        // of the ref path is not checked.
        val refKey: String = nameFromRef(message)
        val messageFromRef = spec.components?.messages?.get(refKey) as Message
        val messageExamples = messageFromRef.examples
        val payloadPattern = messageFromRef.payload?.let { toRalraroPattern(asSchema(it)) }
        val headersPattern = messageFromRef.headers?.let { toHeadersPattern(it) }
        val examples = parseMessageExamples(messageFromRef)

        return Pair(
            MessagePattern(payloadPattern, headersPattern),
            examples
        )
    }

    private fun oneOfMessages(message: Any): Pair<MessagePattern, List<String>>? {
        if (message !is OneOfMessages)
            return null

        // Each variant is named by its ref's last segment or by its message name, so the names can
        // be tested for a success prefix.
        val namedMessages = message.oneOf.map {
            when (it) {
                is Reference -> Pair(nameFromRef(it), it)
                is Message -> Pair(nameFromMessage(it), it)
                else -> throw ContractException("OneOfMessages did not have a 200 response")
            }
        }

        // The first variant whose name starts with "20" is chosen, e.g. ".../messages/201Created"
        // gives "201Created"; if none matches, the first variant is used.
        val successMessage = namedMessages.find { (name) ->
            name.startsWith("20")
        }?.second ?: message.oneOf.first()

        // The chosen variant goes through toMessagePattern again, so a Reference is handled by
        // referenceToMessage and an inline Message by message.
        return toMessagePattern(successMessage)
    }

    private fun message(message: Any): Pair<MessagePattern, List<String>>? {
        if (message !is Message)
            return null

        // Payload and headers are optional, so either half of the MessagePattern may be null.
        val examples = parseMessageExamples(message)
        val payloadPattern = message.payload?.let { toRalraroPattern(asSchema(it)) }
        val headersPattern = message.headers?.let { toHeadersPattern(it) }

        return Pair(
            MessagePattern(
                payloadPattern,
                headersPattern
            ), examples
        )
    }

    /**
     * A headers Reference is looked up by name in components.schemas, not in messages; if that
     * schema carries its own ref, extractHeadersPattern follows it.
     */
    private fun toHeadersPattern(headers: Any): Pattern {
        return when (headers) {
            is Reference -> {
                val refKey: String = nameFromRef(headers)
                val headersFromRef = spec.components?.schemas?.get(refKey) as Schema
                extractHeadersPattern(headersFromRef.ref?.split("/")?.last(), headersFromRef)
            }
            is Schema -> {
                extractHeadersPattern(headers.ref?.split("/")?.last(), headers)
            }
            else -> throw ContractException("Unsupported header type")
        }
    }

    private fun extractHeadersPattern(headerRefKey: String?, headers: Schema): Pattern {
        // With a ref key, the named schema goes back into toHeadersPattern as a Schema, repeating
        // until a schema without a ref is reached and converted.
        return if (headerRefKey != null) {
            val headerSchema =
                spec.components?.schemas?.get(headerRefKey) as Schema
            toHeadersPattern(headerSchema)
        } else {
            toRalraroPattern(headers)
        }
    }

    /**
     * Map and List payloads are written as JSON text and other payloads via toString (42 becomes
     * "42"); null payloads are dropped, and a message without examples gives an empty list.
     */
    private fun parseMessageExamples(message: Message) =
        message.examples?.mapNotNull { example ->
            when (val examplePayload = example.payload) {
                is Map<*, *>, is List<*> -> ObjectMapper().writeValueAsString(examplePayload)
                else -> examplePayload?.toString()
            }
        } ?: emptyList()

    /**
     * Only the part of the message name after its last "/" is used, and a message without a name
     * throws.
     */
    private fun nameFromMessage(message: Message) =
        getRefName(
            (message.name ?: throw ContractException("Message name is missing"))
        )

    private fun nameFromRef(ref: Reference): String {
        return getRefName(ref.ref)
    }

    /**
     * Only refs under "#/components/messages/" are handled here, and the message's payload schema
     * is converted directly instead of being deferred.
     */
    private fun resolveMessageRefAndParse(ref: String?): Pattern? {
        if (ref == null)
            return null

        if (ref.startsWith("#/components/messages/").not())
            return null

        val referencedSchema = resolveReferenceSchema(ref)
        return toRalraroPattern(referencedSchema)
    }

    /**
     * Any other ref becomes a DeferredPattern named by its last segment in parentheses, so
     * conversion never descends into the referenced schema here; the name is resolved later
     * against the component patterns.
     */
    private fun resolveRefAndParse(ref: String?): Pattern? {
        if (ref == null)
            return null

        val refName = getRefName(ref)
        val patternName = "($refName)"
        return DeferredPattern(
            patternName
        )
    }

    private fun toRalraroPattern(schema: Schema): Pattern {
        // Message refs must be tried first, because resolveRefAndParse accepts any non-null ref.
        return resolveMessageRefAndParse(schema.ref)
            ?: resolveRefAndParse(schema.ref)
            ?: oneOf(schema.oneOf)
            ?: allOf(schema)
            ?: anyOtherSchema(schema)
    }

    private fun allOf(schema: Schema): Pattern? {
        schema.allOf ?: return null

        // All allOf constituents are flattened, and the properties of each constituent are
        // computed with its own required list.
        val deepListOfAllOfs = resolveDeepAllOfs(schema)
        val propertiesList  = deepListOfAllOfs.map { schemaToProcess ->
            val requiredFields = schemaToProcess.required ?: emptyList()
            toSchemaProperties(schemaToProcess, requiredFields)
        }

        // Merging keeps the first required form of a key: "id?" followed by "id" drops "id?" and
        // adds "id", while "id" followed by "id?" keeps "id". When only optional forms meet, the
        // later value overwrites the earlier one.
        val schemaProperties = propertiesList.fold(emptyMap<String, Pattern>()) { propertiesAcc: Map<String, Pattern>, propertiesEntry: Map<String, Pattern> ->
            propertiesEntry.entries.fold(propertiesAcc) { acc, propertyEntry: Map.Entry<String, Pattern> ->
                val keyWithoutOptionality = withoutOptionality(propertyEntry.key)

                when {
                    acc.containsKey(keyWithoutOptionality) -> acc
                    keyWithoutOptionality == propertyEntry.key -> acc.minus("$keyWithoutOptionality?") + (propertyEntry.key to propertyEntry.value)
                    else -> acc + (propertyEntry.key to propertyEntry.value)
                }
            }
        }

        return toJSONObjectPattern(schemaProperties)
    }

    /**
     * Ref constituents are resolved and flattened recursively, so chains of referenced allOfs
     * collapse into one list; a referenced schema without allOf yields itself through the
     * listOf(schema) fallback. Inline constituents are kept as given.
     */
    private fun resolveDeepAllOfs(schema: Schema): List<Schema> =
        schema.allOf?.flatMap { constituentSchema ->
            val ref = constituentSchema.ref
            if (ref != null) {
                resolveDeepAllOfs(resolveReferenceSchema(ref))
            }
            else
                listOf(constituentSchema)
        } ?: listOf(schema)

    private fun nullable(schema: Schema): Pattern? {
        // Only the list form of "type" is handled; a plain string type returns null here.
        if (schema.type !is ArrayList<*>)
            return null

        val types = (schema.type as ArrayList<*>).toList()

        val containsNull = types.contains("null")
        if (!containsNull)
            return null

        val otherTypes = types.filterNot { it == "null" }
        // A list of just ["null"] also returns null, since no non-null type remains.
        if (otherTypes.size != 1)
            return null

        // Sets the schema's type to the single non-null type while recursing, then puts the list
        // back, so a later conversion of the same schema is nullable too. Example: ["string",
        // "null"] becomes AnyPattern(StringPattern, NullPattern). Two or more non-null types return
        // null, so anyOtherSchema throws.
        val type = schema.type
        schema.type = otherTypes.single()
        val pattern = try { toRalraroPattern(schema) } finally { schema.type = type }

        return AnyPattern(listOf(pattern, NullPattern))
    }

    /**
     * "integer" gives a NumberPattern with doubles disallowed, and a schema without a type accepts
     * anything. Any other type value, such as the list form, falls through to const and nullable.
     */
    private fun anyOtherSchema(schema: Schema): Pattern =
        when (schema.type) {
            "string" -> StringPattern()
            "integer" -> NumberPattern(isDoubleFormat = false)
            "boolean" -> BooleanPattern()
            "number" -> NumberPattern()
            "object" -> createJsonObjectPattern(schema)
            "array" -> createListPattern(schema)
            "null" -> NullPattern
            null -> AnythingPattern
            else -> {
                // const is only consulted for unrecognised type values; a schema with const but no
                // type matched the null branch above.
                constValue(schema.constValue) ?:
                nullable(schema) ?:
                throw ContractException("No type was specified")
            }
        }

    /**
     * Consts of any other type, or no const at all, give null so the next fallback runs.
     */
    private fun constValue(constValue: Any?): Pattern? {
        return when (constValue) {
            is String -> ExactValuePattern(StringValue(constValue))
            is Number -> ExactValuePattern(NumberValue(constValue))
            is Boolean -> ExactValuePattern(BooleanValue(constValue))
            else -> null
        }
    }

    private fun oneOf(oneOf: List<Schema>?): Pattern? {
        if (oneOf == null)
            return null

        // Each alternative is converted on its own, and AnyPattern matches a value that fits any
        // of them.
        val oneOfPatterns = oneOf.map { toRalraroPattern(it) }
        return AnyPattern(oneOfPatterns)
    }

    private fun createListPattern(payload: Schema): Pattern {
        val items: Schema = payload.items as Schema
        // Item refs become deferred names before toRalraroPattern runs, so even message refs used
        // as items are deferred.
        val itemPattern = resolveRefAndParse(items.ref) ?: toRalraroPattern(items)
        return ListPattern(itemPattern)
    }

    private fun createJsonObjectPattern(payload: Schema): JSONObjectPattern {
        val requiredProperties = payload.required ?: emptyList()
        val patterns = toSchemaProperties(payload, requiredProperties)
        return JSONObjectPattern(patterns)
    }

    private fun toSchemaProperties(payload: Schema, requiredProperties: List<String>): Map<String, Pattern> {
        // Property names missing from the required list get a "?" suffix: with required ["id"],
        // the properties id and name become "id" and "name?".
        val properties: Map<String, Any?> = payload.properties ?: emptyMap<String, Schema>()

        return properties.map { (propertyName, propertyType) ->
            val schema = propertyType as Schema?
            val newPropertyName = if (requiredProperties.contains(propertyName)) propertyName else "$propertyName?"

            try {
                val pattern = toRalraroPattern(schema!!)

                newPropertyName to pattern
            } catch (e: Throwable) {
                // Failures are rewrapped with the property name, so an error in a nested schema
                // carries a chain of keys.
                throw ContractException("Error parsing key \"$propertyName\"", exceptionCause = e)
            }
        }.toMap()
    }

    private fun resolveReferenceSchema(referencePath: String): Schema {
        val refName = getRefName(referencePath)

        // The kind of target is chosen by substring: a message ref yields the message's payload
        // schema, and a schema ref that points to another Reference is followed recursively.
        if (referencePath.contains("components/messages")) {
            val message = spec.components?.messages?.get(refName) as Message
            return message.payload as Schema
        }

        if (referencePath.contains("components/schemas")) {
            return when (val ref = spec.components?.schemas?.get(refName)) {
                is Reference -> resolveReferenceSchema(ref.ref)
                else -> ref as Schema
            }
        }

        throw ContractException("Referenced entity: $referencePath not found in either components/messages and component/schemas")
    }

    /**
     * "#/components/schemas/Pet" gives "Pet"; a string without "/" is returned whole.
     */
    private fun getRefName(referencePath: String) = referencePath.split("/").last()

    // A "$ref" payload or parameter schema is read as a Reference; it is taken as a schema holding that ref.
    private fun asSchema(schema: Any?): Schema = if (schema is Reference) Schema().apply { ref = schema.ref } else schema as Schema

    fun generateTests(): List<AsyncAPITest> {
        val asyncFeature = this.toAsyncFeature()

        // Only channels with a publish operation that has a payload pattern produce tests; all
        // others contribute an empty list.
        return asyncFeature.channelPatterns.flatMap { (topic, channelPattern) ->
            channelPattern.operationPatterns["publish"]?.let { operationPattern ->
                operationPattern.messagePattern.payloadPattern?.let { payloadPattern ->
                    when {
                        operationPattern.examples.isNotEmpty() -> {
                            // Each example string is parsed by the payload pattern and wrapped in
                            // an ExactValuePattern, so its test expects exactly that value; a
                            // parse failure propagates.
                            operationPattern.examples.mapNotNull { example ->
                                AsyncAPITest(
                                    topic,
                                    ExactValuePattern(payloadPattern.parse(example, asyncFeature.resolver)),
                                    asyncFeature.resolver
                                )
                            }
                        }
                        else -> {
                            // Without examples, newBasedOn with an empty Row generates payload
                            // variants, and each variant becomes one test; a null result gives no
                            // tests.
                            payloadPattern.newBasedOn(Row(), asyncFeature.resolver)?.map { newPattern ->
                                AsyncAPITest(
                                    topic,
                                    newPattern.value,
                                    asyncFeature.resolver
                                )
                            }?.toList() ?: emptyList()
                        }
                    }
                }
            } ?: emptyList()
        }
    }
}

/**
 * Only one trailing "?" is removed, so "a??" becomes "a?".
 */
fun withoutOptionality(key: String) = key.removeSuffix("?")
