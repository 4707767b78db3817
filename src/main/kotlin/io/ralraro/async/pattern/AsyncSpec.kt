/*
 * Defines the shared contract for a loaded AsyncAPI spec and the factory that picks its
 * implementation. SpecFactory reads the top-level asyncapi field from a YAML or JSON file and
 * passes the execution info to the v3 or v2 implementation. Each implementation supplies
 * operations, servers, the schema parser and feature metadata. The default methods build on these:
 * they turn each loaded operation into a TopicSubscriber scenario, generate one example per
 * operation, and resolve message references or inline messages into MessagePatterns. Resolvers
 * built here can ignore undeclared keys, controlled by a system property.
 */
package io.ralraro.async.pattern

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.RALRARO_KAFKA_EXTENDED_SCHEMA
import io.ralraro.async.withTag
import io.ralraro.async.support.feature.SpecFeature
import io.ralraro.async.asyncapi.AsyncApiSpecification
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.contract.AsyncApiSpec
import io.ralraro.async.contract.Server
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.CorrelationIdPattern
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

interface AsyncSpec {
    fun loadOperations(resolver: Resolver): List<OperationExchange>
    fun serversForChannel(channelName: String): List<Server>
    /**
     * Returns only the file name, not its path, so specs with the same name in different folders
     * report the same value.
     */
    fun getFileName(): String = specFile.name

    val executionMode: ExecutionMode
    val specFile: File
    val version: AsyncApiVersion
    val schemaResolver: AsyncApiSchemaParser
    val specExecutionInfo: SpecExecutionInfo
    val featureMetadata: AsyncFeatureMetadata
    fun servers(): List<Server>

    // The extended schema mode tolerates keys that the schema does not declare
    fun createResolver(patterns: Map<String, Pattern>): Resolver {
        // Only the exact string true enables this mode. The property is read on every call, so a
        // change affects only resolvers created afterwards.
        return if (System.getProperty(RALRARO_KAFKA_EXTENDED_SCHEMA) == "true") {
            Resolver(
                newPatterns = patterns
            ).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        } else {
            Resolver(
                newPatterns = patterns
            )
        }
    }

    /**
     * A Reference is matched by name against patterns that were already built, while an inline
     * Message is parsed into exactly one new pattern. Any other source type raises a
     * ContractException tagged with the execution mode.
     */
    fun findMessagePatterns(
        source: Any,
        messages: List<MessagePattern>
    ): List<MessagePattern> = when (source) {
        is Reference -> {
            val ref = source.ref
            // Only the last path segment counts, so a ref ending in /messages/OrderPlaced looks up
            // the name OrderPlaced whatever the prefix is.
            messages.filterByMessageName(ref.substringAfterLast("/"))
        }
        is Message -> {
            // When the parser yields null, the headers fall back to an empty object pattern and
            // the payload to NullPattern, so every message pattern has both.
            val headers = schemaResolver.parseSchema(source.headers) ?: JSONObjectPattern()
            val payload = schemaResolver.parseSchema(source.payload) ?: NullPattern
            // The message's own bindings go in the channel slot, which getKeyPattern also reads the
            // key schema from.
            val keyPattern = MessageBindingResolver.getKeyPattern(source.bindings, null, null, schemaResolver)
            val messageName = source.name ?: ""
            val examples = NamedMessageExample.parseExamplesV3(source)

            val correlationId = source.correlationId
            // A correlation pattern is built only when the message has a correlation id and the
            // parser resolves its location. It receives the headers and payload parsed above;
            // otherwise the message carries null.
            val correlationIdPattern = correlationId?.let { correlationReference ->
                schemaResolver.resolveCorrelationId(correlationReference)?.let { locationPattern ->
                    CorrelationIdPattern(locationPattern, headers, payload)
                }
            }

            listOf(MessagePattern(messageName, headers, payload, examples, correlationIdPattern, keyPattern))
        }
        else -> {
            throw ContractException("Cannot find message pattern for '$source'".withTag(executionMode))
        }
    }

    /**
     * Returns every pattern with that name, so duplicates all pass through. No match is an error
     * rather than an empty list.
     */
    private fun List<MessagePattern>.filterByMessageName(name: String): List<MessagePattern> {
        val matchingPatterns = filter { it.name == name }
        if (matchingPatterns.isEmpty()) {
            throw ContractException("Cannot find message pattern for message with name: $name".withTag(executionMode))
        }
        return matchingPatterns
    }

    fun toFeatures(
        ralraroConfig: RalraroConfig,
        asyncExternalConfig: AsyncExternalConfig,
        mode: ExecutionMode,
        verbose: Boolean
    ): SpecFeature {
        // Operations are reloaded on each call, and all scenarios share the feature metadata's
        // resolver, this spec and the given configs.
        val operations = this.loadOperations(this.featureMetadata.resolver)
        val scenarios = operations.map {
            TopicSubscriber(
                it.describe(),
                verbose,
                it,
                this.featureMetadata.resolver,
                ralraroConfig,
                this,
                asyncExternalConfig,
                mode
            )
        }
        return SpecFeature(this.specFile, scenarios, this.featureMetadata.resolver, mode)
    }

    fun loadExternalisedExamples(): List<ExternalisedExample> {
        // Produces one example per operation, in operation order, and reloads the operations on
        // each call.
        return loadOperations(featureMetadata.resolver).map { it.generateExample(featureMetadata.resolver) }
    }

    companion object SpecFactory {
        private const val asyncApiKey = "asyncapi"
        const val v3Version = "3.0.0"
        private const val v2Prefix = "2."

        fun loadSpec(info: SpecExecutionInfo, mode: ExecutionMode): AsyncSpec {
            val version = readSpecVersion(info.file, mode)

            return when {
                // The version must equal 3.0.0 exactly to use the v3 model. Any value starting
                // with 2., such as 2.6.0, uses the v2 model, and anything else, such as 3.1.0, is
                // rejected.
                version == v3Version -> AsyncApiSpec.create(info, mode)
                version.startsWith(v2Prefix) -> AsyncApiSpecification.fromExecutionInfo(info, mode)
                else -> throw ContractException("Invalid spec file: ${info.file.absolutePath}".withTag(mode))
            }
        }

        fun isSpecFile(file: File, mode: ExecutionMode = ExecutionMode.NONE, verbose: Boolean = true): Boolean {
            return try {
                // The extension test short-circuits, so other files are never parsed. For the
                // remaining files, any failure while reading or loading the spec, including a
                // missing asyncapi field, yields false instead of propagating.
                file.extension in setOf("yaml", "yml", "json") &&
                    loadSpec(SpecExecutionInfo(file, null, file.path), ExecutionMode.NONE) != null
            } catch (ex: Exception) {
                if (verbose) consoleLogWithTag("Skipping ${file.path} due to error: ${ex.message}", mode)
                false
            }
        }

        fun matchesVersion(version: String, file: File, mode: ExecutionMode = ExecutionMode.NONE, verbose: Boolean = true): Boolean {
            // The file is parsed again after isSpecFile, and the version must match as a whole
            // string, so 3.0.0 does not match 3.0.
            return isSpecFile(file, mode, verbose) && readSpecVersion(file, mode) == version
        }

        private fun readSpecVersion(file: File, mode: ExecutionMode): String {
            val rootNode = ObjectMapper(YAMLFactory()).readTree(file)

            // Only a top-level asyncapi key qualifies, and its value is returned as text.
            if (rootNode.has(asyncApiKey))
                return rootNode.findPath(asyncApiKey).asText()

            throw ContractException("Invalid spec file: ${file.absolutePath}".withTag(mode))
        }
    }
}
