/*
 * Turns an AsyncAPI 2.6 document into the operation exchanges that the async tooling runs against.
 * The companion factory merges an overlay into the spec text and parses it with Jackson's YAML
 * mapper. The constructor then builds an AsyncApiSchemaParser over the components section, and
 * straight after it the feature metadata. Component messages become MessagePatterns, and each
 * channel's publish and subscribe becomes a RECEIVE or SEND operation. Operations are split per
 * example and paired by example name, and externally stored examples are appended last.
 */
package io.ralraro.async.asyncapi

import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.asyncapi.v2._6_0.model.server.Server as AsyncApiServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config2.SchemaRegistryProps
import io.ralraro.async.contract.Channel as ContractChannel
import io.ralraro.async.contract.Server
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.CorrelationIdPattern
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.async.pattern.AsyncApiSchemaParser
import io.ralraro.async.pattern.AsyncApiVersion
import io.ralraro.async.pattern.AsyncFeatureMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern2.readOverlayText
import io.ralraro.async.withTag
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.Pattern
import java.io.File

/**
 * Holds the parsed model; specVersion defaults to V2 and is handed to the schema parser, and the
 * factory below never passes another value.
 */
internal class AsyncApiSpecification(
    override val specFile: File,
    private val asyncApi: AsyncAPI,
    override val executionMode: ExecutionMode,
    private val executionInfo: SpecExecutionInfo,
    private val specVersion: AsyncApiVersion = AsyncApiVersion.V2,
) : AsyncSpec {
    override val specExecutionInfo: SpecExecutionInfo
        get() = executionInfo
    override val version: AsyncApiVersion
        get() = specVersion

    /**
     * Built eagerly from components; missing schemas, messages or correlation ids become empty
     * maps, so a document without a components section still constructs. The schema registry
     * settings are loaded with this instance while construction is still under way.
     */
    private val componentContext =
        AsyncApiSchemaParser(
            schemas = asyncApi.components?.schemas ?: emptyMap(),
            messages = asyncApi.components?.messages ?: emptyMap(),
            correlationIds = asyncApi.components?.correlationIds ?: emptyMap(),
            executionMode = executionMode,
            apiVersion = specVersion,
            specFile = specFile,
            schemaRegistryConfig =
                SchemaRegistryProps.load(
                    config = ralraroConfig(),
                    spec = this,
                    mode = executionMode,
                ),
        )

    override val schemaResolver: AsyncApiSchemaParser
        get() = componentContext

    /**
     * Must stay declared below componentContext: property initialisers run top to bottom and
     * createFeature reads componentContext, which would still be null if the order were swapped.
     */
    override val featureMetadata: AsyncFeatureMetadata = createFeature()

    private fun createFeature(): AsyncFeatureMetadata {
        // The resolver is built from every pattern the parser produced and then passed to
        // loadOperations, so externalised examples resolve against the same patterns.
        val resolver = createResolver(componentContext.toPatterns())
        val operations = loadOperations(resolver)

        return AsyncFeatureMetadata(specFile, resolver, this, operations)
    }

    override fun loadOperations(resolver: Resolver): List<OperationExchange> {
        // Spec-derived exchanges are grouped so that one exchange per example name can carry both
        // the receive and the send side.
        val operationExchanges = readMessages().let { readMessages -> buildChannelExchanges(readMessages).let { groupExchanges(it) } }
        val externalExamplesBasedExchange =
            ExternalisedExample.externalExamplesBasedOperationExchanges(
                resolver,
                specFile,
                executionMode,
                operationExchanges,
            )
        // External-example exchanges are built with the grouped spec exchanges as input and
        // appended after them.
        return operationExchanges + externalExamplesBasedExchange
    }

    // Every channel shares the same server list in this spec version
    override fun serversForChannel(channelName: String): List<Server> = servers()

    /**
     * Keeps only entries whose value is an actual Server object, so other entry kinds in the
     * servers map are dropped; a spec with no servers gives an empty list.
     */
    override fun servers(): List<Server> =
        asyncApi.servers.orEmpty().filterValues { it is AsyncApiServer }.map { (name, server) -> Server(name, (server as AsyncApiServer).url, server.protocol) }

    /**
     * Unlike loadOperations, this returns one exchange per channel operation, with no per-example
     * split, no pairing and no external examples.
     */
    fun getExchanges(): List<OperationExchange> {
        readMessages().let { readMessages -> return buildChannelExchanges(readMessages) }
    }

    // publish maps to RECEIVE and subscribe maps to SEND
    private fun readChannels(): List<Channel> =
        asyncApi.channels.flatMap { (channelName, channelData) ->
            listOfNotNull(
                Channel.create(channelName, Action.RECEIVE, channelData.publish),
                Channel.create(channelName, Action.SEND, channelData.subscribe),
            )
        }

    private fun readMessages(): List<MessagePattern> =
        asyncApi.components?.messages.orEmpty().entries.map { (name, value) ->
            val message = value as Message
            val headers = componentContext.parseSchema(message.headers) ?: JSONObjectPattern()
            val payload: Pattern = componentContext.parseSchema(message.payload) ?: NullPattern
            val examples = NamedMessageExample.parseExamplesV2(message)
            // A correlation id is attached only when the message declares one and
            // resolveCorrelationId returns non-null; it is built over the same headers and payload
            // patterns.
            val correlationIdPattern = message.correlationId?.let { correlationId -> componentContext.resolveCorrelationId(correlationId) }?.let { CorrelationIdPattern(it, headers, payload) }

            MessagePattern(name, headers, payload, examples, correlationIdPattern)
        }

    private fun buildChannelExchanges(messages: List<MessagePattern>): List<OperationExchange> {
        val channels = readChannels()
        return channels.map { rawChannel ->
            val message = channels.findChannel(rawChannel.channelName, rawChannel.action).message
            val messagePatterns = findMessagePatterns(message, messages)
            val channel = ContractChannel(rawChannel.channelName, emptyMap(), emptySet(), rawChannel.channelName)
            // Only the first matching message pattern is used; findMessagePatterns must return at
            // least one, or first() throws NoSuchElementException.
            val operation = Operation(rawChannel.channelName, rawChannel.action, channel, messagePatterns.first(), operationId = rawChannel.operationId)
            OperationExchange(operation, executionMode = executionMode, specFile = specFile)
        }
    }

    // Pairs the RECEIVE and SEND operations that share the same message example
    private fun groupExchanges(exchanges: List<OperationExchange>): List<OperationExchange> =
        exchangesPerExample(exchanges)
            .groupBy { it.operation.messageExample?.name }
            .mapNotNull { (_, grouped) ->
                val receiveOperation = grouped.firstOrNull { it.operation.action == Action.RECEIVE }?.operation
                val sendOperation = grouped.firstOrNull { it.operation.action == Action.SEND }?.operation
                // Example: if example ok appears on a RECEIVE and on a SEND operation, the result
                // is one exchange with receive first and send second. If ok appears only on a
                // SEND, the exchange is send-only, and a receive with no matching send is paired
                // with null. Within a group only the first operation per action is kept, and
                // examples with a null name share one group.
                when {
                    receiveOperation == null && sendOperation == null -> null
                    receiveOperation == null && sendOperation != null ->
                        OperationExchange(sendOperation, executionMode = executionMode, specFile = specFile)
                    receiveOperation != null ->
                        OperationExchange(receiveOperation, sendOperation, executionMode = executionMode, specFile = specFile)
                    else -> null
                }
            }

    // One exchange for each example of each operation
    private fun exchangesPerExample(exchanges: List<OperationExchange>): List<OperationExchange> =
        exchanges.flatMap { exchange ->
            val operation = exchange.operation
            // An operation whose messageExamples() is empty yields no exchange here, so it is
            // absent from the result of loadOperations.
            operation.messageExamples().map { example ->
                OperationExchange(operation.copy(messageExample = example), executionMode = executionMode, specFile = specFile)
            }
        }

    private fun List<Channel>.findChannel(channelName: String, action: Action): Channel {
        // The error text names the channel but not the action that was not found.
        return firstOrNull { it.channelName == channelName && it.action == action } ?: throw ContractException("Cannot find channel with name: $channelName".withTag(executionMode))
    }

    companion object {
        fun fromExecutionInfo(
            executionInfo: SpecExecutionInfo,
            executionMode: ExecutionMode,
        ): AsyncSpec {
            // The overlay is merged into the raw text before parsing, so its edits are seen by
            // everything built from the model.
            val overlay = readOverlayText(executionInfo.file, executionMode)
            val asyncApi =
                try {
                    ObjectMapper(YAMLFactory()).readValue(
                        OpenApiSpecification.applyOverlay(executionInfo.file.readText(), overlay),
                        AsyncAPI::class.java,
                    )
                } catch (e: Exception) {
                    // Any failure while reading the file, applying the overlay or parsing is
                    // rethrown as ContractException carrying only the original message text.
                    throw ContractException("Failed while parsing the spec: ${e.message}".withTag(executionMode))
                }
            return AsyncApiSpecification(executionInfo.file, asyncApi, executionMode, executionInfo)
        }
    }
}
