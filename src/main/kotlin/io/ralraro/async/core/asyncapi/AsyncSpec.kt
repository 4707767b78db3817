/*
 * Defines the contract for a parsed AsyncAPI specification, plus a factory that chooses a parser
 * from the document's declared version. SpecFactory.load reads the top-level asyncapi field and
 * sends exactly 3.0.0 to one AsyncApiSpecification and any 2.x value to the other. Any other value
 * throws. Implementations supply the execution mode, file and schema parser. The default helpers
 * use these to build resolvers and to turn message references or inline v3 Messages into
 * MessagePattern objects.
 */
package io.ralraro.async.core.asyncapi

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.EXTENDED_SCHEMA
import io.ralraro.async.core.withTag
import io.ralraro.async.core.asyncapi2.AsyncApiSpecification
import io.ralraro.async.core.internal.asyncapi.model.Server
import io.ralraro.async.core.message.value.MessagePattern
import io.ralraro.async.core.message.value.MessageExample
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.async.pattern.AsyncApiSchemaParser as PatternFactory
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

interface AsyncSpec {
    val executionMode: ExecutionMode
    val specFile: File
    val version: AsyncApiVersion
    val patternFactory: PatternFactory

    // With EXTENDED_SCHEMA=true, unexpected keys in messages are ignored
    fun createResolver(schemas: Map<String, Pattern>): Resolver =
        when (System.getProperty(EXTENDED_SCHEMA)) {
            "true" -> Resolver(newPatterns = schemas).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
            else -> Resolver(newPatterns = schemas)
        }

    fun featureMetadata(): AsyncFeatureMetadata
    fun serversFor(topic: String, defaultHosts: Set<String>, defaultProtocols: Set<String>): List<Server>
    fun loadScenarios(resolver: Resolver): List<OperationExchange>

    fun specFileName() = specFile.name

    /**
     * A Reference is resolved by the last segment of its ref path against already-built patterns.
     * For example, '#/components/messages/OrderCreated' looks up a pattern named OrderCreated. An
     * inline Message is parsed into a new pattern instead.
     */
    fun messagePatternFor(reference: Any, allPatterns: List<MessagePattern>): MessagePattern {
        return when (reference) {
            is Reference -> messagePatternByName(allPatterns, reference.ref.substringAfterLast("/"))
            is Message -> {
                val name = reference.name ?: ""
                // Missing headers fall back to an empty object pattern and a missing payload to
                // NullPattern, so a bare Message still yields a usable pattern.
                val headers = patternFactory.parseSchema(reference.headers) ?: JSONObjectPattern()
                val payload = patternFactory.parseSchema(reference.payload) ?: NullPattern
                val examples = MessageExample.fromV3Message(reference)
                MessagePattern(name = name, headersPattern = headers, payloadPattern = payload, examples = examples)
            }
            else -> throw ContractException("Cannot find message pattern for '$reference'".withTag(executionMode))
        }
    }

    /**
     * Matches names exactly and returns the first hit, so among duplicate names the earliest in
     * the list wins.
     */
    private fun messagePatternByName(allPatterns: List<MessagePattern>, name: String) = allPatterns.find { it.name == name }
        ?: throw ContractException("Cannot find message pattern for message with name: $name".withTag(executionMode))

    companion object SpecFactory {
        private const val ASYNCAPI_KEY = "asyncapi"
        private const val V2_PREFIX = "2."
        private const val SUPPORTED_VERSION = "3.0.0"

        fun load(file: File, executionMode: ExecutionMode): AsyncSpec {
            val version = readVersion(file, executionMode)
            return when {
                // Only the exact string 3.0.0 reaches the v3 parser; a value such as 3.1.0 matches
                // neither branch and falls through to the error.
                version == SUPPORTED_VERSION -> AsyncApiSpecification.loadSpec(file, executionMode)
                version.startsWith(V2_PREFIX) -> io.ralraro.async.core.spec.asyncapi.AsyncApiSpecification.load(file, executionMode)
                else -> throw ContractException("Invalid spec file: ${file.absolutePath}".withTag(executionMode))
            }
        }

        fun isValid(file: File, executionMode: ExecutionMode = ExecutionMode.NONE): Boolean =
            try {
                // Loading always runs under ExecutionMode.NONE whatever mode is passed; the given
                // mode only tags the skip message.
                load(file, ExecutionMode.NONE)
                true
            } catch (e: Exception) {
                // Any exception, including a parse failure or an unsupported version, is logged
                // and turned into false rather than rethrown.
                consoleLogWithTag("Skipping ${file.path} due to error: ${e.message}", executionMode)
                false
            }

        private fun readVersion(file: File, executionMode: ExecutionMode): String {
            // The YAML factory also reads JSON spec files, since JSON is accepted by the YAML
            // parser.
            val objectMapper = ObjectMapper(YAMLFactory())
            val tree = objectMapper.readTree(file)
            // Only a top-level asyncapi key passes this check; a file without one is rejected
            // before any version comparison.
            if (!tree.has(ASYNCAPI_KEY)) throw ContractException("Invalid spec file: ${file.absolutePath}".withTag(executionMode))
            return tree.findPath(ASYNCAPI_KEY).asText()
        }
    }
}
