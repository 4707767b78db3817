/*
 * Turns an AsyncAPI 3.0 document, read as YAML after an overlay is applied, into operation
 * exchanges that pair each operation's message with matching reply, retry and dead-letter
 * operations. The Factory reads and parses the text. The class then builds a schema parser from
 * the document's components, and featureMetadata lazily builds a resolver from it and calls
 * loadOperations. loadOperations turns component messages into patterns, resolves channels and
 * servers, and builds exchanges per operation message reference. It then expands these per inline
 * example and adds externally stored examples. Channel lookups go by channel key, while
 * serversForChannel matches on channel address.
 */
package io.ralraro.async.contract

import com.asyncapi.schemas.asyncapi.Reference
import com.asyncapi.v3._0_0.model.AsyncAPI
import com.asyncapi.v3._0_0.model.channel.Channel as AsyncApiChannel
import com.asyncapi.v3._0_0.model.channel.message.Message
import com.asyncapi.v3._0_0.model.operation.Operation as AsyncApiOperation
import com.asyncapi.v3._0_0.model.operation.reply.OperationReply
import com.asyncapi.v3._0_0.model.server.Server as AsyncApiServer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config2.SchemaRegistryProps
import io.ralraro.async.message.CorrelationIdPattern
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.core.messaging.exchange.dlq.DlqOperation
import io.ralraro.async.core.messaging.exchange.dlq.DlqOperationDTO
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.retry.RetryOperationDTO
import io.ralraro.async.pattern.AsyncApiSchemaParser
import io.ralraro.async.pattern.AsyncApiVersion
import io.ralraro.async.pattern.AsyncFeatureMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern.MessageBindingResolver
import io.ralraro.async.pattern2.readOverlayText
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.conversions.OpenApiSpecification
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.NullPattern
import java.io.File

/**
 * Only Factory.create calls this constructor, so every instance wraps a document that has already
 * had its overlay applied and been parsed; version defaults to V3.
 */
class AsyncApiSpec private constructor(override val specFile: File, val asyncApi: AsyncAPI, override val executionMode: ExecutionMode, override val specExecutionInfo: SpecExecutionInfo, override val version: AsyncApiVersion = AsyncApiVersion.V3) : AsyncSpec {
    /**
     * Missing components sections become empty maps, so the parser always gets non-null lookup
     * tables for schemas, messages and correlation ids.
     */
    private val schemaParser = AsyncApiSchemaParser(asyncApi.components?.schemas?:emptyMap(), asyncApi.components?.messages?: emptyMap(),
        asyncApi.components?.correlationIds?: emptyMap(),
        executionMode, version, specFile, SchemaRegistryProps.load(ralraroConfig(),this,executionMode))

    /**
     * Returns the same parser instance that builds the message patterns, so schema lookups
     * elsewhere see the same components.
     */
    override val schemaResolver: AsyncApiSchemaParser get() = schemaParser

    /**
     * Built on first access and then cached, so the whole operation load, including reading
     * external examples, runs at most once per instance.
     */
    override val featureMetadata: AsyncFeatureMetadata by lazy { createContract() }

    private fun createContract(): AsyncFeatureMetadata {
        // Patterns from all component schemas feed the resolver, which loadOperations later uses
        // for example handling.
        val resolver = createResolver(schemaParser.toPatterns())

        return AsyncFeatureMetadata(specFile, resolver, this, loadOperations(resolver))
    }

    override fun loadOperations(resolver: Resolver): List<OperationExchange> {
        // Base exchanges: one per operation, message reference and matching message pattern, with
        // no example chosen yet.
        val exchanges = loadOperationExchanges(loadMessages())

        // One exchange per inline example; operations without inline examples contribute nothing
        // here.
        val replyExpandedExchanges = expandReplies(exchanges)

        // The merged list serves only as input to the external example lookup and is not itself
        // returned.
        val mergedExchanges = mergeExchanges(exchanges, replyExpandedExchanges)

        // Mock mode is set only on a copy, so the resolver held in the feature metadata keeps its
        // own mode.
        val externalExamplesBasedExchanges = ExternalisedExample.externalExamplesBasedOperationExchanges(resolver.copy(mockMode = true), specFile, executionMode, mergedExchanges)

        val updatedExternalExamplesBasedExchanges = replyExpandedExchanges.plus(externalExamplesBasedExchanges)

        // With neither inline nor external examples, the base exchanges are returned unchanged.
        if (updatedExternalExamplesBasedExchanges.isEmpty()) return exchanges

        // An operation with at least one example exchange loses all its base exchanges, since
        // operationId is the operation name here. Example: if placeOrder has examples ok and bad
        // and cancelOrder has none, the result is the two placeOrder example exchanges, then any
        // external ones, then the cancelOrder base exchange.
        val alreadyMergedOperationIds = updatedExternalExamplesBasedExchanges.map { it.operation.operationId }.toSet()

        return updatedExternalExamplesBasedExchanges + exchanges.filter { it.operation.operationId !in alreadyMergedOperationIds }
    }

    override fun serversForChannel(topic: String): List<Server> {
        val servers = servers()
        if (servers.isEmpty()) return emptyList()

        // The topic is compared with the channel address, and loadChannels falls back to the
        // channel key when no address is given.
        val channel = loadChannels().find { it.address == topic } ?: throw ContractException(
            "No channel object found for topic: '$topic'".withTag(executionMode)
        )

        // A channel that names no servers is treated as served by every declared server.
        if (channel.servers.isEmpty()) return servers

        // Servers are matched by name against the servers the channel holds.
        val matchingServers = servers.filter { server -> channel.servers.map { it.name }.contains(server.name) }
        if (matchingServers.isEmpty()) {
            throw ContractException(
                "No server object found for server references specified under topic: '$topic'".withTag(executionMode)
            )
        }
        return matchingServers
    }

    // For each pair of message and reply message names, keeps the exchange that carries a message example, else the first one
    private fun mergeExchanges(primary: List<OperationExchange>, secondary: List<OperationExchange>): List<OperationExchange> {
        // Grouping by name first places all exchanges of one operation name next to each other.
        // The result follows the order in which each name first appears, and the first member of
        // each message-name pair wins when none has an example.
        return (primary + secondary).groupBy { it.operation.name }.values.flatten().groupBy { it.operation.messagePatternName() to it.replyOperation?.messagePatternName() }.values.mapNotNull { group ->
            group.firstOrNull { it.operation.messageExample != null } ?: group.firstOrNull()
        }
    }

    /**
     * For each inline example of an operation, builds one exchange whose reply, retry and DLQ
     * carry the example of the same name. Example: examples ok and bad, with a reply that only has
     * ok, give two exchanges, and the bad one carries a reply with no example.
     */
    private fun expandReplies(exchanges: List<OperationExchange>): List<OperationExchange> {
        return exchanges.flatMap { exchange ->
            val (operation, reply, retry, dlq) = exchange
            operation.messageExamples().map { messageExample ->
                val replyExample = reply?.findMessageExample(messageExample.name)
                // Retry and DLQ keep whatever example they already had when no same-named one
                // exists, whereas the reply's example is always overwritten, possibly with null.
                val retryExample = retry?.operation?.findMessageExample(messageExample.name)
                val dlqExample = dlq?.operation?.findMessageExample(messageExample.name)
                OperationExchange(
                    operation = operation.copy(messageExample = messageExample),
                    replyOperation = reply?.copy(messageExample = replyExample),
                    retryOperation = retry?.let { if (retryExample != null) it.copy(operation = it.operation.copy(messageExample = retryExample)) else it },
                    dlqOperation = dlq?.let { if (dlqExample != null) it.copy(operation = it.operation.copy(messageExample = dlqExample)) else it },
                    executionMode = executionMode,
                    specFile = specFile
                )
            }
        }
    }

    /**
     * Each component message must be an inline Message object; any other value fails the cast.
     */
    private fun loadMessages(): List<MessagePattern> {
        return (asyncApi.components?.messages ?:emptyMap()).map { (name, payload) ->
            val message = payload as Message
            // Missing headers default to an empty object pattern, and a missing payload defaults
            // to NullPattern.
            val headerPattern = schemaParser.parseSchema(message.headers) ?: JSONObjectPattern()
            val payloadPattern = schemaParser.parseSchema(message.payload) ?: NullPattern
            // The key pattern comes from the message's own bindings only, since no operation
            // bindings are known at this point.
            val keyPattern = MessageBindingResolver.getKeyPattern(message.bindings, operationBindings=null,null,schemaParser)
            // A correlation id, when set, is resolved against the components and wrapped with the
            // same header and payload patterns as the message.
            val correlationIdPattern = message.correlationId?.let { schemaParser.resolveCorrelationId(it) }?.let { CorrelationIdPattern(correlationId=it, headersPattern = headerPattern, payloadPattern = payloadPattern) }

            MessagePattern(
                name = name,
                headersPattern = headerPattern,
                payloadPattern = payloadPattern,
                examples =  NamedMessageExample.parseExamplesV3(message),
                correlationIdPattern = correlationIdPattern,
                keyPattern = keyPattern
            )
        }
    }

    /**
     * Each channel key becomes a Channel holding its message map, the declared servers it
     * references and its address, which defaults to the key; servers() is read again for every
     * channel.
     */
    private fun loadChannels(): List<Channel> = (asyncApi.channels ?: emptyMap()).map { (name, channel) ->
        val servers = servers()
        channel as AsyncApiChannel
        // Server references are reduced to names the same way as message references, and only
        // declared servers with those names are kept.
        val serverNames = (channel.servers ?: emptyList()).map { it.referenceName() }.toSet()
        Channel(name, channel.messages ?: emptyMap(), servers.filter { it.name in serverNames }.toSet(), channel.address ?: name)
    }

    /**
     * Server entries that are not inline server objects, such as references, are skipped.
     */
    override fun servers(): List<Server> {
        return (asyncApi.servers ?: emptyMap()).filterValues { it is AsyncApiServer }.map { (name, server) ->
            server as AsyncApiServer
            Server(name, server.host, server.protocol)
        }
    }

    /**
     * Exchanges are built per operation and per index of its message references, and the reply,
     * retry and DLQ lists for that index are paired by position with the send operations.
     */
    private fun loadOperationExchanges(messages: List<MessagePattern>): List<OperationExchange> {
        val channelList = loadChannels()
        val operations = asyncApi.operations ?: emptyMap()
        return operations.flatMap { (operationName, operationData) ->
            operationData as AsyncApiOperation
            (operationData.messages?: emptyList()).flatMapIndexed { idx, ref ->
                val operations = sendExchanges(channelList, ref, operationData, operationName, messages)
                // Reply, retry and DLQ reuse their last message reference when they list fewer
                // than the operation. For example, operation messages A and B with reply message R
                // pair both with R.
                val replies = replyExchanges(channelList, idx, operationData, operationName, messages)
                val retries = retryExchanges(operationData, idx, channelList, operationName, messages)
                val dlqs = dlqExchanges(operationData, idx, channelList, operationName, messages)

                // A missing side list, or a position beyond its size, leaves that part of the
                // exchange null.
                operations.mapIndexed { operationIdx, operation ->
                    OperationExchange(
                        operation = operation,
                        replyOperation = replies?.getOrNull(operationIdx),
                        retryOperation = retries?.getOrNull(operationIdx),
                        dlqOperation = dlqs?.getOrNull(operationIdx),
                        executionMode = executionMode,
                        specFile = specFile
                    )
                }
            }
        }
    }

    /**
     * Reads the x-ralraro-dlq extension as JSON into a DlqOperationDTO. The elvis inside the try
     * returns null from the whole function when there are no extension fields or that field is
     * absent, and parse failures are logged and rethrown.
     */
    private fun dlqExchanges(operationData: AsyncApiOperation, idx: Int, channelList: List<Channel>, operationName: String, messages: List<MessagePattern>): List<DlqOperation>? {
        val dlqOperation = try {
            operationData.extensionFields?.let { fields ->
                fields["x-ralraro-dlq"]?.asString()?.let { ObjectMapper().readValue(it, DlqOperationDTO::class.java) }
            } ?: return null
        } catch (e: Throwable) {
            consoleLogWithTag("Failed while parsing the retry operation for operation '${operationName}': ${e.message}")
            throw e
        }
        // An empty DLQ message list also yields null.
        val messageRef = dlqOperation.messages.getOrLast(idx) ?: return null
        val schema = findMessageSchema(channelList, messageRef.referenceName(), dlqOperation.channel.referenceName())
        val messagePatterns = findMessagePatterns(schema, messages)
        // Each DLQ operation is a send on the DLQ channel, named and identified by the parent
        // operation, and carries the configured wait time.
        return messagePatterns.map { messagePattern ->
            DlqOperation(operation = Operation(name = operationName, action = Action.SEND, channel = findChannel(channelList, dlqOperation.channel.referenceName()), messagePattern = messagePattern, operationId = operationName), waitTimeInSeconds = dlqOperation.waitTimeInSeconds)
        }
    }

    /**
     * Reads the x-ralraro-retry extension the same way as the DLQ one, so an absent extension
     * gives null and parse failures are logged and rethrown.
     */
    private fun retryExchanges(operationData: AsyncApiOperation, idx: Int, channelList: List<Channel>, operationName: String, messages: List<MessagePattern>): List<RetryOperation>? {
        val retryOperation = try {
            operationData.extensionFields?.let { fields ->
                fields["x-ralraro-retry"]?.asString()?.let { ObjectMapper().readValue(it, RetryOperationDTO::class.java) }
            } ?: return null
        } catch (e: Throwable) {
            consoleLogWithTag("Failed while parsing the retry operation for operation '${operationName}': ${e.message}")
            throw e
        }
        val messageRef = retryOperation.messages.getOrLast(idx) ?: return null
        val schema = findMessageSchema(channelList, messageRef.referenceName(), retryOperation.channel.referenceName())
        val retryMessagePatterns = findMessagePatterns(schema, messages)
        // Each retry operation is a send on the retry channel and carries maxAttempts and strategy
        // from the extension.
        return retryMessagePatterns.map { retryMessagePattern ->
            RetryOperation(operation = Operation(name = operationName, action = Action.SEND, channel = findChannel(channelList, retryOperation.channel.referenceName()), messagePattern = retryMessagePattern, operationId = operationName), maxAttempts = retryOperation.maxAttempts, strategy = retryOperation.strategy)
        }
    }

    /**
     * Returns null when the operation has no reply or its reply lists no messages; a present reply
     * must be an OperationReply.
     */
    private fun replyExchanges(channelList: List<Channel>, index: Int, operationData: AsyncApiOperation, operationName: String, messages: List<MessagePattern>): List<Operation>? {
        val reply = (operationData.reply ?: return null) as OperationReply
        val replyReference = reply.messages?.getOrLast(index) ?: return null
        val replySchema = findMessageSchema(channelList, replyReference.referenceName(), reply.channel?.referenceName() ?: "")
        // Reply operations always use SEND, whatever the parent's action, and sit on the reply's
        // channel.
        return findMessagePatterns(replySchema, messages).map { messagePattern ->
            Operation(
                name = operationName,
                action = Action.SEND,
                channel = findChannel(channelList, reply.channel?.referenceName() ?: ""),
                messagePattern = messagePattern,
                operationId = operationName
            )
        }
    }

    /**
     * Builds one operation per message pattern matching the referenced message, copying the
     * AsyncAPI action by its name.
     */
    private fun sendExchanges(channelList: List<Channel>, ref: Reference, operationData: AsyncApiOperation, operationName: String, messages: List<MessagePattern>): List<Operation> {
        val schema = findMessageSchema(channelList, ref.referenceName(), operationData.channel.referenceName())
        val messagePatterns = findMessagePatterns(schema, messages)
        return messagePatterns.map { messagePattern ->
            Operation(
                name = operationName,
                action = Action.fromName(operationData.action.name),
                channel = findChannel(channelList, operationData.channel.referenceName()),
                messagePattern = messagePattern,
                operationId = operationName
            )
        }
    }

    // Falls back to the last reference when there is none at the given index
    private fun List<Reference>.getOrLast(index: Int): Reference? = getOrNull(index) ?: lastOrNull()

    /**
     * Returns the raw message object the channel lists under that name; findChannel throws first
     * if the channel itself is missing.
     */
    private fun findMessageSchema(channelList: List<Channel>, messageRef: String, channelRef: String): Any {
        return findChannel(channelList, channelRef).messages[messageRef] ?: throw ContractException(
            "No associated message schema found for message '$messageRef' corresponding to channel '$channelRef'".withTag(executionMode)
        )
    }

    /**
     * Matches on the channel key, not on its address.
     */
    private fun findChannel(channelList: List<Channel>, channelRef: String): Channel {
        return channelList.find { it.name == channelRef } ?: throw ContractException(
            "Cannot find channel with name: $channelRef".withTag(executionMode)
        )
    }

    /**
     * Takes the last segment of the $ref before unescaping, so an escaped slash stays inside the
     * name. For example, "#/channels/orders/messages/order~1created" gives "order/created".
     */
    private fun Reference.referenceName(): String {
        return ref.substringAfterLast("/").unescapePointer()
    }

    /**
     * The order matters: "~01" becomes "~1" here, while replacing "~0" first would turn it into
     * "/".
     */
    private fun String.unescapePointer(): String = replace("~1", "/").replace("~0", "~")

    companion object Factory {
        // The overlay is read outside the try, so its failures propagate as they are.
        fun create(specInfo: SpecExecutionInfo, mode: ExecutionMode): AsyncSpec {
            val overlayText = readOverlayText(specInfo.file, mode)

            // Overlay and parse failures become a ContractException that keeps only the original
            // message.
            val asyncApi = try {
                val specText = OpenApiSpecification.applyOverlay(specInfo.file.readText(), overlayText)
                // Jackson's YAML mapper binds the overlaid text into the AsyncAPI v3 model.
                ObjectMapper(YAMLFactory()).readValue(specText, AsyncAPI::class.java)
            } catch (e: Exception) {
                throw ContractException("Failed while parsing the spec: ${e.message}".withTag(mode))
            }

            return AsyncApiSpec(specFile = specInfo.file, asyncApi = asyncApi, executionMode = mode, specExecutionInfo = specInfo)
        }
    }
}
