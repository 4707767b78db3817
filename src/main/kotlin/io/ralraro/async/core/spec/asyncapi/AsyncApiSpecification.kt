/*
 * Loads an AsyncAPI v2 YAML file and turns its channel operations into operation exchanges checked
 * against message patterns. Factory.load parses the file with a Jackson YAML mapper. Any parse
 * failure becomes a ContractException tagged with the execution mode. The patternFactory is built
 * once from the component schemas and messages, and both featureMetadata and readMessages use it.
 * loadScenarios reads the component messages and maps each channel operation to an exchange. It
 * then expands those exchanges per message example, pairs receive and send operations that share
 * an example name, and appends exchanges built from externalised examples.
 */
package io.ralraro.async.core.spec.asyncapi

import com.asyncapi.v2._6_0.model.AsyncAPI
import com.asyncapi.v2._6_0.model.channel.message.Message
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.asyncapi.AsyncApiVersion
import io.ralraro.async.core.asyncapi.AsyncFeatureMetadata
import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.async.pattern.AsyncApiSchemaParser as PatternFactory
import io.ralraro.async.core.internal.asyncapi.model.Server
import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.message.value.MessagePattern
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
    private val spec: AsyncAPI,
    override val executionMode: ExecutionMode,
    override val version: AsyncApiVersion = AsyncApiVersion.V2
) : AsyncSpec {

    /**
     * Missing components give empty maps. The execution mode and version are converted by enum
     * name into the pattern package's own enums, so valueOf throws if a name has no counterpart
     * there.
     */
    override val patternFactory = PatternFactory(
        spec.getComponents()?.getSchemas() ?: emptyMap(),
        spec.getComponents()?.getMessages() ?: emptyMap(),
        emptyMap(),
        io.ralraro.async.ExecutionMode.valueOf(executionMode.name),
        io.ralraro.async.pattern.AsyncApiVersion.valueOf(version.name),
        specFile,
        null
    )

    override fun featureMetadata(): AsyncFeatureMetadata {
        val patterns = patternFactory.toPatterns()
        val resolver = createResolver(patterns)
        return AsyncFeatureMetadata(specFile, resolver, this)
    }

    override fun loadScenarios(resolver: Resolver): List<OperationExchange> {
        val messages = readMessages()
        val scenarios = pairExchanges(toExchanges(messages))
        // The externalised examples receive the already paired scenarios, and their exchanges are
        // appended after them.
        return scenarios + ExternalisedExample.externalExamplesBasedOperationExchanges(messages, resolver, specFile, executionMode, scenarios)
    }

    override fun serversFor(topic: String, defaultHosts: Set<String>, defaultProtocols: Set<String>): List<Server> {
        // The servers are built from the default hosts and protocols alone.
        return Server.createServers(defaultHosts, defaultProtocols)
    }

    private fun readChannelOperations(): List<ChannelOperation> {
        // A publish becomes RECEIVE and a subscribe becomes SEND. listOfNotNull drops any
        // operation that is absent or has no message, so each channel yields zero, one or two
        // entries.
        return spec.getChannels().flatMap { (key, value) ->
            listOfNotNull(
                ChannelOperation.create(key, Action.RECEIVE, value.getPublish()),
                ChannelOperation.create(key, Action.SEND, value.getSubscribe())
            )
        }
    }

    private fun readMessages(): List<MessagePattern> {
        return spec.getComponents()?.getMessages()?.map {
            // Every component message must deserialize as a Message, or this cast throws.
            val message = it.value as Message
            // When parseSchema gives null, the headers fall back to an empty object pattern and
            // the payload falls back to NullPattern.
            val headers = patternFactory.parseSchema(message.getHeaders()) ?: JSONObjectPattern()
            val payload = patternFactory.parseSchema(message.getPayload()) ?: NullPattern
            MessagePattern(it.key, headers, payload, MessageExample.fromV2Message(message))
        } ?: emptyList()
    }

    private fun toExchanges(messages: List<MessagePattern>): List<OperationExchange> {
        val channels = readChannelOperations()
        return channels.map {
            // Each operation takes its own message, so publish and subscribe on one channel keep
            // theirs.
            val message = findChannel(channels, it.name, it.action).message
            OperationExchange(
                Operation(it.name, it.action, it.name, messagePatternFor(message, messages), operationId = it.operationId),
                executionMode = executionMode
            )
        }
    }

    // Expands exchanges per message example, then pairs the receive and send operations sharing an example
    private fun pairExchanges(exchanges: List<OperationExchange>): List<OperationExchange> {
        // Exchanges that have no example all share the null key. For example, a RECEIVE on
        // "orders" and a SEND on "replies" that both carry example "ex1" become one exchange, with
        // the send as its reply. Only the first operation of each action in a group is kept.
        return expandExchanges(exchanges)
            .groupBy { it.operation.messageExample?.name }
            .values
            .mapNotNull { group ->
                val receive = group.firstOrNull { it.operation.action == Action.RECEIVE }
                    ?.operation
                val send = group.firstOrNull { it.operation.action == Action.SEND }
                    ?.operation

                when {
                    receive == null && send == null -> null
                    // A group holding only sends becomes a send-only exchange.
                    receive == null && send != null -> OperationExchange(operation = send, executionMode = executionMode)
                    receive != null -> OperationExchange(operation = receive, replyOperation = send, executionMode = executionMode)
                    else -> null
                }
            }
    }

    private fun expandExchanges(exchanges: List<OperationExchange>): List<OperationExchange> {
        return exchanges.flatMap { exchange ->
            val operation = exchange.operation
            // An operation with no examples produces nothing here, so it drops out of the
            // scenarios.
            operation.listExamples().map {
                val newOperation =
                    operation.copy(messageExample = it)
                OperationExchange(operation = newOperation, executionMode = executionMode)
            }
        }
    }

    /**
     * Matches on both name and action and returns the first hit. It throws when nothing matches.
     */
    private fun findChannel(channels: List<ChannelOperation>, name: String, action: Action) =
        channels.find { it.name == name && it.action == action }
            ?: throw ContractException("Cannot find channel with name: $name".withTag(executionMode))

    companion object Factory {
        fun load(file: File, mode: ExecutionMode): AsyncSpec {
            // Only the message of the original exception is kept in the ContractException.
            val api: AsyncAPI = try {
                val mapper = ObjectMapper(YAMLFactory())
                mapper.readValue(file.readText(), AsyncAPI::class.java)
            } catch (e: Exception) {
                throw ContractException("Failed while parsing the spec: ${e.message}".withTag(mode))
            }
            return AsyncApiSpecification(file, api, mode)
        }
    }
}
