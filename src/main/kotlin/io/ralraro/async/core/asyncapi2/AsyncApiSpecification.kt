/*
 * Reads an AsyncAPI v3 YAML document and turns it into operation exchanges, server lists and
 * feature metadata. loadSpec parses the file with Jackson into the AsyncAPI model, and the
 * constructor wraps the component schemas and messages in one schema parser that every pattern
 * conversion uses. loadScenarios builds message patterns from the components and joins each
 * operation's messages and replies to channels by reference name. It then expands those exchanges
 * per example, merges them, and appends exchanges from externalised examples. serversFor finds a
 * topic's channel by address and narrows the declared servers to that channel's references. Any
 * failed lookup raises a ContractException tagged with the execution mode.
 */
package io.ralraro.async.core.asyncapi2

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel as ChannelObject
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.operation.Operation as OperationObject
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.asyncapi.v3._0_0.model.server.Server as ServerObject
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.asyncapi.AsyncApiVersion
import io.ralraro.async.core.asyncapi.AsyncFeatureMetadata
import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.async.pattern.AsyncApiSchemaParser as PatternFactory
import io.ralraro.async.core.message.value.MessagePattern
import io.ralraro.async.core.internal.asyncapi.model.Channel
import io.ralraro.async.core.internal.asyncapi.model.Server
import io.ralraro.async.core.message.value.MessageExample
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.async.core.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import java.io.File

class AsyncApiSpecification(
    override val specFile: File,
    val asyncApi: AsyncAPI,
    override val executionMode: ExecutionMode,
    override val version: AsyncApiVersion = AsyncApiVersion.V3
) : AsyncSpec {
    /**
     * Built once per instance, with absent components treated as empty maps. Both enums are
     * converted by constant name, so their constant names must match.
     */
    private val context: PatternFactory = PatternFactory(
        asyncApi.components?.schemas ?: emptyMap(),
        asyncApi.components?.messages ?: emptyMap(),
        emptyMap(),
        io.ralraro.async.ExecutionMode.valueOf(executionMode.name),
        io.ralraro.async.pattern.AsyncApiVersion.valueOf(version.name),
        specFile,
        null
    )

    /**
     * Returns the same parser instance on every access, so every call shares the components
     * captured at construction.
     */
    override val patternFactory: PatternFactory
        get() = context

    override fun featureMetadata(): AsyncFeatureMetadata {
            // A new resolver is built on every call.
            val resolver = createResolver(patternFactory.toPatterns())
            return AsyncFeatureMetadata(
                specFile,
                resolver,
                this
            )
        }

    /**
     * The resolver is used only for the externalised examples. For an operation with message
     * examples "a" and "b", building gives one plain exchange and expanding gives two, and merging
     * keeps only the two.
     */
    override fun loadScenarios(resolver: Resolver): List<OperationExchange> {
        val messagePatterns = loadMessageDefinitions()
        val operationExchanges = buildOperationExchanges(messagePatterns)
        // Expanded exchanges come second, so for each operation name mergeExchanges keeps the
        // ones carrying a message example and falls back to the unexpanded exchanges otherwise.
        val updatedOperationExchanges = mergeExchanges(operationExchanges, expandExchanges(operationExchanges))
        // Externalised exchanges are appended after the merged ones and are not merged by
        // operation name.
        return updatedOperationExchanges + ExternalisedExample.externalExamplesBasedOperationExchanges(
            messagePatterns,
            resolver,
            specFile,
            executionMode,
            updatedOperationExchanges
        )
    }

    override fun serversFor(
        topic: String,
        defaultHosts: Set<String>,
        defaultProtocols: Set<String>
    ): List<Server> {
        // Servers and channels are read again from the model on each call.
        val servers = loadServers()
        // When no servers are declared, the topic is not checked against the channels at all.
        if (servers.isEmpty()) {
            consoleLogWithTag("No servers section specified in the specification, using available servers.", executionMode)
            return Server.createServers(defaultHosts, defaultProtocols)
        }
        // Channels are matched here by address, not by key, and the first match wins.
        val channel = loadChannels().firstOrNull { it.address == topic }
            ?: throw ContractException("No channel object found for topic: '$topic'".withTag(executionMode))
        // A channel that references no servers is served by every declared server.
        if (channel.servers.isEmpty()) return servers
        // Names come from the last segment of each server $ref. If none of them matches a declared
        // server, the call fails instead of falling back.
        return servers.filter { it.name in channel.servers }.ifEmpty {
            throw ContractException("No server object found for server references specified under topic: '$topic'".withTag(executionMode))
        }
    }

    // Keeps the exchanges of each operation name that carry a message example, else all of them
    private fun mergeExchanges(
        first: List<OperationExchange>,
        second: List<OperationExchange>
    ): List<OperationExchange> {
        // groupBy keeps first-seen key order, and all exchanges built from one operation key share
        // a name, so every example and reply of an operation survives.
        val grouped = (first + second).groupBy { it.operation.name }
        // For exchanges [plain, ex1, ex2] of one name the result is [ex1, ex2]. An operation with
        // no examples produces no expanded exchanges, so it keeps [plain].
        return grouped.flatMap { (_, group) ->
            group.filter { it.operation.messageExample != null }.ifEmpty { group }
        }
    }

    /**
     * Each component message is cast to an inline Message. Missing headers become an empty
     * JSONObjectPattern and a missing payload becomes NullPattern.
     */
    private fun loadMessageDefinitions(): List<MessagePattern> = asyncApi.components?.messages.orEmpty().map { (key, value) ->
        MessagePattern(
            key,
            patternFactory.parseSchema((value as Message).headers,) ?: JSONObjectPattern(),
            patternFactory.parseSchema(value.payload,) ?: NullPattern,
            MessageExample.fromV3Message(value)
        )
    }

    /**
     * The key becomes the channel name and the address falls back to it. Server references are
     * reduced to their last path segment.
     */
    private fun loadChannels(): List<Channel> = asyncApi.channels.orEmpty().map { (key, value) ->
        Channel(
            key,
            (value as ChannelObject).messages.orEmpty(),
            (value.servers.orEmpty()).map { it.referenceName() }.toSet(),
            value.address ?: key
        )
    }

    /**
     * Filtering out values that are not Server objects first lets the cast below hold.
     */
    private fun loadServers(): List<Server> = asyncApi.servers.orEmpty().filterValues { it is ServerObject }.map { (key, value) ->
        with (value as ServerObject) {
            Server(key, host, protocol)
        }
    }

    private fun buildOperationExchanges(messagePatterns: List<MessagePattern>): List<OperationExchange> {
        val channels = loadChannels()
        // One operation yields one exchange per message without a reply, or one exchange per reply
        // message otherwise.
        return asyncApi.operations.orEmpty().flatMap { (key, value) ->
            (value as OperationObject).messages.orEmpty().flatMap { msg ->
                val messageName = msg.ref.substringAfterLast("/")
                // findChannel compares against channel keys, so this reference's last segment
                // must equal the channel's key; the operation's topic is that channel's address.
                val channelName = value.channel.referenceName()

                val messageSchema: Any = findMessageSchema(channels, messageName, channelName)
                // The operation key serves as both name and operationId, so every exchange built
                // from it groups together during merging.
                val operation = Operation(
                    key,
                    Action.parseName(value.action.name),
                    channels.findChannel(channelName).address,
                    messagePatternFor(messageSchema, messagePatterns),
                    operationId = key
                )
                if (value.reply == null) {
                    listOf(OperationExchange(operation, null, executionMode))
                } else {
                    val reply = value.reply as OperationReply
                    // Every reply exchange shares the same request operation. A reply with an
                    // empty message list produces no exchange for this message.
                    reply.messages.orEmpty().map { replyMsg ->
                        val replyMessageName = replyMsg.ref.substringAfterLast("/")
                        // Without a reply channel the empty name is looked up, which fails unless
                        // a channel key is empty.
                        val replyChannelName = reply.channel?.referenceName() ?: ""
                        val replyMessageSchema: Any = findMessageSchema(channels, replyMessageName, replyChannelName)
                        OperationExchange(
                            operation, Operation(
                                key,
                                Action.SEND,
                                channels.findChannel(replyChannelName).address,
                                messagePatternFor(replyMessageSchema, messagePatterns),
                                operationId = key
                            ), executionMode)
                    }
                }
            }
        }
    }

    // Creates one exchange per message example, pairing each with the reply example of the same name
    private fun expandExchanges(exchanges: List<OperationExchange>): List<OperationExchange> {
        return exchanges.flatMap { operationExchange ->
            val operation = operationExchange.operation
            val replyOperation = operationExchange.replyOperation
            if (replyOperation == null) {
                // An operation without examples contributes nothing here.
                operation.listExamples().map { example ->
                    OperationExchange(operation.copy(messageExample = example), null, executionMode)
                }
            } else {
                operation.listExamples().map { example ->
                    OperationExchange(operation.copy(messageExample = example), replyOperation.copy(messageExample = replyOperation.findExample(example.name)), executionMode)
                }
            }
        }
    }

    /**
     * Fails in two ways: the channel key is unknown, or the channel has no message under that
     * name.
     */
    private fun findMessageSchema(channels: List<Channel>, messageName: String, channelName: String) =
        channels.findChannel(channelName).messages[messageName] ?: throw ContractException(
            "No associated message schema found for message '$messageName' corresponding to channel '$channelName'".withTag(
                executionMode
            )
        )

    /**
     * Matches on the channel key, unlike serversFor, which matches on the address.
     */
    private fun List<Channel>.findChannel(channelName: String) = this.find { it.name == channelName }
        ?: throw ContractException("Cannot find channel with name: $channelName".withTag(executionMode))

    companion object {
        // Reading the file happens inside the try, so I/O errors are also wrapped, and only the
        // cause's message is kept. The version defaults to V3.
        fun loadSpec(specFile: File, kind: ExecutionMode): AsyncSpec {
            val asyncApi = try {
                ObjectMapper(YAMLFactory()).readValue(specFile.readText(), AsyncAPI::class.java)
            } catch (e: Exception) {
                throw ContractException("Failed while parsing the spec: ${e.message}".withTag(kind))
            }
            return AsyncApiSpecification(specFile, asyncApi, kind)
        }
    }

    /**
     * For example, "#/servers/prod" becomes "prod".
     */
    private fun Reference.referenceName() = ref.substringAfterLast("/")
}
