/*
 * Runs an AsyncAPI-driven mock that listens on the receive channels of its specs, checks each
 * incoming message against the spec and publishes any reply the matched operation declares. start
 * registers a JVM shutdown hook, checks that every broker is reachable and has the needed topics,
 * attaches one listener per subscribed topic, then starts the API server. Listener threads append
 * to shared message and result lists, so each list is locked on itself and readers take copies.
 * Snapshot, channel-count and verification calls go through a tracker fed from the
 * received-message list. stop and dumpReports each run their work at most once, guarded by atomic
 * flags.
 */
package io.ralraro.async.mock.session

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.asyncReportDirPath
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.amqp.AsyncClient
import io.ralraro.async.amqp.ServerWithFeatureMetadata
import io.ralraro.async.amqp.ServerWithTopics
import io.ralraro.async.admin.BrokerAdmin
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.pattern.AsyncFeatureMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern.ProtocolResolver
import io.ralraro.async.contract.Server
import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.MessageValue
import io.ralraro.async.coverage.ReportGenerator
import io.ralraro.async.coverage.report.MockUsageReportBuilder
import io.ralraro.async.coverage.report.writeReport
import io.ralraro.async.core.asyncapi.AsyncSpec as CoreAsyncSpec
import io.ralraro.async.core.message.value.MessageValue as CoreMessageValue
import io.ralraro.async.core.reporting.mockusage.MockUsageReportGenerator
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.exchange.OperationExchange.Companion.allChannelNames
import io.ralraro.async.exchange.OperationExchange.Companion.receiveChannelNames
import io.ralraro.async.exchange.OperationExchange.Companion.targetChannelNames
import io.ralraro.async.support.exceptions.MismatchException
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.AsyncMockEvent
import io.ralraro.async.mock.AsyncMockListener
import io.ralraro.async.mock.onEach
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.StringValue
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.reporter.model.SpecType

import java.io.File
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each AsyncFeatureMetadata supplies a spec, its resolver and its operation exchanges; dumped
 * message files go under trackedMessagesDir, which defaults to a tracked-messages folder in the
 * async report directory.
 */
internal class AsyncMockImpl(
    private val mockSpecs: List<AsyncFeatureMetadata>,
    private val executionMode: ExecutionMode,
    private val ralraroConfig: RalraroConfig,
    private val listeners: List<AsyncMockListener> = emptyList(),
    private val trackedMessagesDir: Path = ralraroConfig.asyncReportDirPath().resolve("tracked-messages"),
) : AsyncMock {
    /**
     * Keyed by "protocol:host", so specs that share a broker share one client. Reply publishing
     * also looks up clients here, so a reply server with the same key reuses the listening client.
     */
    private val subscribers: MutableMap<String, AsyncClient> = mutableMapOf()
    private val adminClients: MutableMap<String, BrokerAdmin> = mutableMapOf()

    /**
     * Holds every message that arrived on a published topic, whether valid or not, plus valid
     * messages on other topics. The usage report and the snapshot tracker both read it.
     */
    private val receivedMessages = mutableListOf<MessageValue>()

    /**
     * The tracker is given a supplier rather than the list, so each read sees a copy taken under
     * the list's lock at that moment.
     */
    private val usageTracker = SnapshotTracker { synchronized(receivedMessages) { receivedMessages.toList() } }

    /**
     * Starts with one placeholder per published topic; replaceTrackedMessage swaps a placeholder
     * for the first real reply on that topic.
     */
    private val replyMessages = mutableListOf<MessageValue>()

    /**
     * Both lists start with one placeholder per subscribed topic, which the first matching or
     * non-matching message on that topic replaces.
     */
    private val matchedMessages = mutableListOf<MessageValue>()
    private val unmatchedMessages = mutableListOf<MessageValue>()

    private val ctrfResults: MutableList<AsyncTestResultRecord> = mutableListOf()

    private val apiServer = AsyncMockAPIServer(this)
    private var shutdownHook: () -> Unit = { }
    /**
     * Read by the shutdown-hook thread, so a write in stop must be visible to that thread.
     */
    @Volatile
    private var running = true
    /**
     * Together with stopped, keeps reports from being written twice when stop and an explicit
     * dumpReports call both run.
     */
    private val reportsDumped = AtomicBoolean(false)
    private val stopped = AtomicBoolean(false)

    /**
     * Called for every handled message with the combined subscribed and publishing servers of that
     * spec.
     */
    private fun utilizeLicense(servers: Set<ServerWithTopics>) {
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.MOCK, ProtocolResolver.toProtocols(servers))
    }

    /**
     * If any broker is unreachable, ensureTopicsExist throws before any listener or the API server
     * starts, but the shutdown hook is already registered by then. start returns only after a
     * fixed three-second pause.
     */
    override fun start() {
        registerShutdownHook()
        ensureTopicsExist()
        mockSpecs.forEach { subscribeToSpec(it) }
        apiServer.start()
        Thread.sleep(3000)
        consoleLogWithTag("AsyncMock has started..", executionMode)
    }

    /**
     * The snapshot covers the distinct channel names of all specs, covering both send and receive
     * channels.
     */
    override fun snapshot(): Map<String, Int> =
        usageTracker.beginSnapshot(collectTopics())

    override fun channelCounts(channels: List<String>): Map<String, Int> =
        usageTracker.collectDeltaCounts(channels)

    /**
     * A repeated call skips shutdown and only returns a fresh verification result. running is
     * cleared first, so the shutdown hook no longer calls stop.
     */
    override fun stop(dumpReportsOnShutdown: Boolean): SnapshotVerificationResult {
        if (!stopped.compareAndSet(false, true)) {
            return usageTracker.verify()
        }
        running = false
        // Reports are written while the subscribers are still running.
        if (dumpReportsOnShutdown) dumpReports()
        // The first failure inside this block ends it silently. For example, if one subscriber's
        // stop throws, the admin clients, the API server and the shutdown hook are all skipped,
        // yet a verification result is still returned.
        runCatching {
            consoleLogWithTag("Shutting down the subscribers..", executionMode)
            subscribers.values.forEach(AsyncClient::stop)
            debugLogWithTag("Subscribers are shut down.")

            adminClients.values.forEach(BrokerAdmin::close)
            debugLogWithTag("Admin clients are closed.")

            apiServer.stop()
            debugLogWithTag("API server is shut down.")

            shutdownHook.invoke()
            debugLogWithTag("onShutdown is executed.")
        }

        debugLogWithTag("Usage report is generated.")
        val result = usageTracker.verify()
        consoleLogWithTag("AsyncMock server is stopped.")
        return result
    }

    /**
     * Only the most recent hook is kept and later invoked by stop.
     */
    override fun withShutdownHook(onShutdown: () -> Unit): AsyncMock {
        shutdownHook = onShutdown
        return this
    }

    /**
     * The first call writes the stub, usage and mock-usage reports in that order. Later calls do
     * nothing.
     */
    override fun dumpReports() {
        if (!reportsDumped.compareAndSet(false, true)) return
        writeStubReports()
        writeUsageReport()
        writeMockUsageReport()
    }

    override fun ctrfTestResultRecords(): List<AsyncTestResultRecord> {
        // A copy taken under the list's lock, so callers never iterate a list that listener
        // threads are changing.
        return synchronized(ctrfResults) { ctrfResults.toList() }
    }

    /**
     * Specs can declare the same channel, so duplicates are dropped to give the tracker one entry
     * per channel.
     */
    private fun collectTopics(): List<String> {
        return mockSpecs.flatMap { spec ->
            spec.exchanges().allChannelNames().toList()
        }.distinct()
    }

    private fun registerShutdownHook() {
        // The hook thread runs at JVM exit and calls stop only if the mock is still marked as
        // running.
        Runtime.getRuntime().addShutdownHook(Thread { stopIfRunning() })
    }

    private fun stopIfRunning() {
        if (running) stop()
    }

    /**
     * Resolves every channel of each spec, sent or received, to its servers so that topics exist
     * before any listener subscribes.
     */
    private fun ensureTopicsExist() {
        mockSpecs.forEach { specMeta ->
            specMeta.exchanges().allChannelNames().matchSubscriptions(specMeta.spec).forEach { subscription ->
                createTopics(subscription.server, subscription.topics)
            }
        }
    }

    /**
     * Any failure is logged with a hint about the broker and rethrown, which aborts start.
     */
    private fun createTopics(server: ServerWithFeatureMetadata, topics: Set<String>) {
        val protocol = server.protocol
        val host = server.host
        val featureMetadata = server.featureMetadata

        try {
            val adminClient = getOrCreateAdminClient(protocol, host, featureMetadata.spec)

            consoleLogWithTag("Checking if the $protocol server is running at $host..", executionMode)
            // Checking availability first gives a clear error instead of a failure inside topic
            // creation.
            if (!adminClient.isAvailable()) {
                throw Exception("$protocol server is not running at: $host")
            }

            consoleLogWithTag("Creating topics that do not exist on $protocol server at $host..", executionMode)
            adminClient.createTopicsIfNotExist(topics.toList())
        } catch (t: Throwable) {
            consoleLogWithTag("Some error occurred while creating topics:${newLine}${t.message}", executionMode)
            consoleLogWithTag("Ensure that $protocol server is running at: $host", executionMode)
            throw t
        }
    }

    /**
     * Seeds the placeholders, then listens only on receive channels. The published-topic set
     * decides whether a message is counted as soon as it arrives.
     */
    private fun subscribeToSpec(specMeta: AsyncFeatureMetadata) {
        val resolver = specMeta.resolver
        val spec = specMeta.spec
        val operationExchanges = specMeta.exchanges()
        addPlaceholderMessages(operationExchanges.receiveChannelNames(), operationExchanges.targetChannelNames(), spec)
        val publishedTopics = specMeta.exchanges().targetChannelNames()
        val allPublishingSubs = publishedTopics.matchSubscriptions(spec)
        val subscribedServers = operationExchanges.receiveChannelNames().matchSubscriptions(spec)
        subscribedServers.forEach { subscription ->
            val server = subscription.server
            // Topics of all specs on the same protocol and host attach their listeners to one
            // shared client.
            getOrCreateSubscriber(server.protocol, server.host, resolver, spec).apply {
                subscription.topics.forEach { topic ->
                    startListening(server.host, executionMode, topic) { message ->
                        if (topic in publishedTopics) {
                            // This count happens before validation, so on a topic that is also
                            // published, invalid messages are counted too.
                            synchronized(receivedMessages) { receivedMessages.add(message) }
                        }
                        // Catching here keeps the listener alive when one message fails handling,
                        // including a failure to write its dump file or a refused licence.
                        try {
                            // The licence is used before handling, so a refused licence skips
                            // handling that message but not the count above.
                            utilizeLicense(subscribedServers + allPublishingSubs)
                            // this.protocol is the protocol of the client that received the
                            // message.
                            handleMessage(message, operationExchanges, resolver, spec, this.protocol)
                        } catch (t: Throwable) {
                            println("an error occurred while handling the received message: ${t.message}")
                        }
                    }
                }
            }
        }
    }

    /**
     * A null match from validateMessage, whether from a mismatch or an error, sends the message
     * down the invalid path. Otherwise the message is decorated with the matched operation's
     * schema, which only affects the text logged.
     */
    private fun handleMessage(
        message: MessageValue,
        operationExchanges: List<OperationExchange>,
        resolver: Resolver,
        spec: AsyncSpec,
        protocol: AsyncProtocol
    ) {
        val matchedExchange = validateMessage(message, operationExchanges, resolver)
        val incomingOperation = matchedExchange?.operation
        val correspondingSchema = incomingOperation?.messagePattern

        // With a schema the logged text shows the payload as the schema reads it; without one, the
        // raw message is used.
        val enrichedMessage = correspondingSchema?.let(message::withSchema) ?: message
        val messageString = enrichedMessage.toReport()

        if (correspondingSchema == null) {
            handleInvalidMessage(message, messageString, spec, protocol)
            return
        }

        handleValidMessage(message, correspondingSchema, messageString, operationExchanges, resolver, spec, protocol)
    }

    /**
     * Records a failed result that names no exchange and gives "Unknown" as its spec, writes the
     * message under the topic's invalid folder and replaces the unmatched placeholder. A dump
     * failure throws from here, and the listener catches it.
     */
    private fun handleInvalidMessage(
        message: MessageValue,
        messageString: String,
        spec: AsyncSpec,
        protocol: AsyncProtocol,
    ) {
        val prefix = "[INVALID]"
        val invalidMessage =
            "$prefix Received message on topic '${message.topic}' does not match the schema defined in the specification."
        consoleLogWithTag(invalidMessage, executionMode)
        consoleLogWithTag("The message received on '${message.topic}' is : $messageString", executionMode)

        val testResultRecord = AsyncTestResultRecord(
            operationExchange = null,
            asyncResult = AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = message,
                    result = Result.Failure(invalidMessage),
                    protocol = protocol,
                ),
                operationExchange = null,
                duration = 0L,
            ),
            duration = 0L,
            specification = "Unknown",
            testType = "Mock",
        )

        synchronized(ctrfResults) { ctrfResults.add(testResultRecord) }
        dumpReceivedMessage(message, null, false)
        // With no operation, the tracked copy carries only its specification metadata.
        replaceTrackedMessage(unmatchedMessages, message, spec, null)
    }

    private fun handleValidMessage(
        message: MessageValue,
        correspondingSchema: MessagePattern,
        messageString: String,
        operationExchanges: List<OperationExchange>,
        resolver: Resolver,
        spec: AsyncSpec,
        protocol: AsyncProtocol
    ) {
        // The message is dumped before the received-message count and the reply, so a dump failure
        // stops both.
        val prefix = "[VALID]"

        consoleLogWithTag("$prefix Received message on topic '${message.topic}' is as per the schema defined in the specification", executionMode)
        consoleLogWithTag("The message received on '${message.topic}' is : $messageString", executionMode)

        dumpReceivedMessage(message, correspondingSchema, true)
        // A message on a published topic was already counted when it arrived.
        if (message.topic !in operationExchanges.targetChannelNames()) synchronized(receivedMessages) { receivedMessages.add(message) }
        processMessage(message, operationExchanges, resolver, spec, correspondingSchema, protocol)
    }

    /**
     * Receive topics get placeholders in the matched and unmatched lists, and published topics get
     * them in the reply list. Reports therefore list channels that saw no traffic.
     */
    private fun addPlaceholderMessages(subscribedTopics: Set<String>, publishedTopics: Set<String>, specification: AsyncSpec) {
        matchedMessages.addEmptyMessages(subscribedTopics, specification)
        unmatchedMessages.addEmptyMessages(subscribedTopics, specification)
        replyMessages.addEmptyMessages(publishedTopics, specification)
    }

    /**
     * Resolves which configured servers carry the given topics for this spec, grouping the topics
     * per server.
     */
    private fun Set<String>.matchSubscriptions(specification: AsyncSpec): Set<ServerWithTopics> {
        return ProtocolResolver.resolveAll(specification, this, ralraroConfig, executionMode)
    }

    private fun getOrCreateSubscriber(protocol: String, host: String, resolver: Resolver, specification: AsyncSpec): AsyncClient {
        return subscribers.getOrPut("$protocol:$host") {
            AsyncClient.createClientForProtocol(
                protocol.lowercase(),
                host,
                executionMode,
                resolver,
                true,
                TimeoutConfig(),
                AsyncExternalConfig(),
                ralraroConfig,
                specification
            )
        }
    }

    /**
     * Keyed the same way as subscribers, so each broker gets one admin client, closed in stop.
     */
    private fun getOrCreateAdminClient(protocol: String, host: String, specification: AsyncSpec): BrokerAdmin {
        return adminClients.getOrPut("$protocol:$host") {
            AsyncClient.createAdminClient(
                protocol,
                host,
                executionMode,
                specification,
                ralraroConfig
            )
        }
    }

    /**
     * Keeps the first exchange for each operation name before matching, so exchanges that differ
     * only in their reply are tried once. Every exception becomes a listener event and a null
     * result.
     */
    private fun validateMessage(message: MessageValue, operationExchanges: List<OperationExchange>, resolver: Resolver): OperationExchange? {
        return try {
            val distinctOperationExchanges =
                operationExchanges.distinctBy { it.operation.name }
            message.findMatch(distinctOperationExchanges, resolver, OperationExchange::operation)
        } catch (e: MismatchException) {
            val event = AsyncMockEvent.fromException(message.withParsedPayload(), e)
            listeners.onEach { it.onEvent(event) }
            e.printMismatches(executionMode)
            null
        } catch (t: Throwable) {
            val event = AsyncMockEvent.fromException(message.withParsedPayload(), t)
            listeners.onEach { it.onEvent(event) }
            consoleLogWithTag("Some error occurred while validating the received message: ${t.message}", executionMode)
            t.printStackTrace()
            null
        }
    }

    /**
     * Matches again against the full exchange list, so the exchange picked here can differ from
     * the one picked in validateMessage. This call sits outside any try, so a mismatch here ends
     * handling in the listener's catch.
     */
    private fun processMessage(
        message: MessageValue,
        operationExchanges: List<OperationExchange>,
        resolver: Resolver,
        spec: AsyncSpec,
        messagePattern: MessagePattern,
        protocol: AsyncProtocol,
    ) {
        val matchedExchange = message.findMatch(operationExchanges, resolver, OperationExchange::operation)
        val subscribedOperation = matchedExchange.operation
        val reply = matchedExchange.replyOperation

        // The matched message replaces its topic's placeholder before any reply is sent, so it
        // stays tracked even if publishing fails.
        replaceTrackedMessage(matchedMessages, message, spec, subscribedOperation)
        // With no reply operation, the result records only the incoming message, and listeners get
        // an event with a null reply.
        if (reply == null) {
            val result = AsyncTestResultRecord(
                operationExchange = matchedExchange,
                asyncResult = AsyncResult(
                    actualMessageResult = MessageResult.create(
                        message,
                        Result.Success(),
                        protocol,
                        messagePattern
                    ),
                    operationExchange = matchedExchange,
                    duration = 0L
                ),
                duration = 0L,
                specification = matchedExchange.specFile.canonicalPath,
                testType = "Mock"
            )
            synchronized(ctrfResults) { ctrfResults.add(result) }
            val event = AsyncMockEvent.from(message.withSchema(messagePattern), null, matchedExchange, resolver)
            listeners.onEach { it.onEvent(event) }
            return
        }

        // Publish the reply on the first server declared for the reply channel, else on the default server
        val replyServer: Server = spec.serversForChannel(reply.channelAddress).let { channelServers ->
            if (channelServers.isNotEmpty()) {
                // Only the first declared server is used when the reply channel lists several.
                val channelServer = channelServers.first()
                // If host resolution fails, the host declared on the channel's first server is
                // used.
                val host = try {
                    AsyncClientServerConfig.resolve(ralraroConfig, spec, channelServer.protocol, executionMode).host
                } catch (e: Exception) { channelServer.host }
                Server(channelServer.name, host, channelServer.protocol)
            } else {
                val serverDetails = AsyncClientServerConfig.resolveDefault(ralraroConfig, spec, executionMode)
                Server(name = "default", host = serverDetails.host, protocol = serverDetails.protocol)
            }
        }
        // The correlation id is taken from the incoming message through the subscribed operation's
        // pattern and passed into the reply, so the reply can echo it. It is null when the pattern
        // resolves none.
        val correlationId = subscribedOperation.messagePattern
            .resolveCorrelationId(message, resolver)?.withDefault(null) { it }

        val replyValue = reply.resolveMessageValue(resolver, correlationId)
        consoleLogWithTag(
            "Publishing reply message on '${reply.channelAddress}': ${
                replyValue.withSchema(reply.messagePattern).toReport()
            }",
            executionMode
        )

        // The reply goes through a client keyed by the reply server's protocol and host, created
        // on first use. The exchange built for it has no reply of its own.
        getOrCreateSubscriber(
            replyServer.protocol,
            replyServer.host,
            resolver,
            spec
        ).createClient(
            reply,
            OperationExchange(reply, null, executionMode = executionMode, specFile = matchedExchange.specFile),
            replyValue
        )
        // The record pairs the incoming message with the reply sent, and both are marked as
        // successful.
        val result = AsyncTestResultRecord(
            operationExchange = matchedExchange,
            asyncResult = AsyncResult(
                actualMessageResult = MessageResult.create(
                    message,
                    Result.Success(),
                    protocol,
                    messagePattern
                ),
                actualReplyMessageResult = MessageResult.create(
                    replyValue,
                    Result.Success(),
                    protocol,
                    reply.messagePattern
                ),
                operationExchange = matchedExchange,
                duration = 0L
            ),
            duration = 0L,
            specification = matchedExchange.specFile.canonicalPath,
            testType = "Mock"
        )
        synchronized(ctrfResults) { ctrfResults.add(result) }
        // The tracked reply carries the reply operation in its metadata for the mock-usage report.
        replaceTrackedMessage(replyMessages, replyValue, spec, reply)
        val event = AsyncMockEvent.from(message.withSchema(messagePattern), replyValue.withSchema(reply.messagePattern), matchedExchange, resolver)
        listeners.onEach { it.onEvent(event) }
    }

    /**
     * Only the placeholder for the topic is removed, and real messages are kept. With [placeholder
     * a], a first message on a gives [m1] and a second gives [m1, m2].
     */
    private fun replaceTrackedMessage(list: MutableList<MessageValue>, message: MessageValue, spec: AsyncSpec, operation: Operation?) {
        synchronized(list) {
            list.removeIf {
                it.topic == message.topic && it.isEmptyMessage()
            }

            list.add(message.withSpecification(spec).withOperation(operation))
        }
    }

    private fun MessageValue.withSpecification(spec: AsyncSpec): MessageValue {
        // The spec is stored under the "specification" key, which writeMockUsageReport later swaps
        // for the core spec.
        return copy(metadataForReport = metadataForReport + mapOf("specification" to spec))
    }

    private fun MessageValue.withOperation(operation: Operation?): MessageValue {
        // A null operation returns the message unchanged rather than storing a null entry.
        return operation?.let { copy(metadataForReport = metadataForReport + mapOf("operation" to operation)) } ?: this
    }

    private fun MutableList<MessageValue>.addEmptyMessages(topics: Set<String>, specification: AsyncSpec) {
        // Each placeholder has no headers, an empty string payload and "emptyMessage" metadata, so
        // replaceTrackedMessage can tell it from real traffic.
        synchronized(this) { topics.forEach { topic -> add(MessageValue.create(topic, emptyMap(), StringValue(""), mapOf("emptyMessage" to true, "specification" to specification))) } }
    }

    /**
     * Builds the stub report from all spec definitions and a locked copy of the test result
     * records.
     */
    private fun writeStubReports() {
        val reportDirPath = ralraroConfig.asyncReportDirPath().resolve("stub")
        val reportBuilder = MockUsageReportBuilder(ralraroConfig)
        reportBuilder.addSpecifications(mockSpecs.map(AsyncFeatureMetadata::spec))
        reportBuilder.addTestResultRecords(ctrfTestResultRecords())
        writeReport(reportDirPath, reportBuilder.build())
    }

    // The plain mock-usage report: replies sent and messages matched per channel, each under the core's copy of its spec
    private fun writeMockUsageReport() {
        // Each spec file is loaded once into the core model. All tracked messages take their
        // specification from mockSpecs, so the later getValue lookup finds a key.
        val coreSpecs = mockSpecs.associate { it.spec.specFile to CoreAsyncSpec.load(it.spec.specFile, executionMode) }
        fun List<MessageValue>.toCore() = synchronized(this) {
            // Each list is copied under its own lock. Only the "specification" entry is converted,
            // and other metadata passes through as it is.
            map { CoreMessageValue(it.headers, it.payload, it.topic, it.metadataForReport.mapValues { (key, value) -> if (key == "specification") coreSpecs.getValue((value as AsyncSpec).specFile) else value }) }
        }
        val reportPath = ralraroConfig.asyncReportDirPath().resolve("mock-usage-report.json").toString()
        MockUsageReportGenerator(ralraroConfig, replyMessages.toCore(), matchedMessages.toCore(), SpecType.ASYNCAPI.value, reportPath).generateReport()
    }

    /**
     * Counts arrivals per topic in first-seen order. Arrivals a, b, a give {a=2, b=1}, which go to
     * the generator together with the tracker's current counts.
     */
    private fun writeUsageReport() {
        val usageCounts = LinkedHashMap<String, Int>()
        for (message in synchronized(receivedMessages) { receivedMessages.toList() }) {
            val topic = message.topic
            val count = usageCounts[topic]
            usageCounts[topic] = (count ?: 0) + 1
        }
        ReportGenerator(usageCounts, usageTracker.currentCounts(), executionMode).generate()
    }

    /**
     * Writes the message to <trackedMessagesDir>/<topic>/<valid|invalid>/<epoch millis>.json,
     * creating the folders as needed. Two messages on the same topic and category in the same
     * millisecond write to the same file name.
     */
    private fun dumpReceivedMessage(message: MessageValue, messagePattern: MessagePattern?, isValidMessage: Boolean) {
        debugLogWithTag("Dumping the received message into $trackedMessagesDir...")
        try {
            val topicDir = trackedMessagesDir.resolve(message.topic).toFile().apply { mkdirs() }
            val messageCategory = if (isValidMessage) "valid" else "invalid"
            val categoryDir = File(topicDir, messageCategory).apply { mkdirs() }

            val parsedMessage = File(categoryDir, "${System.currentTimeMillis()}.json")
            // A payload that fails to render through the schema falls back to its raw form, so a
            // schema problem does not stop the dump.
            val payload = try { messagePattern?.let { message.withSchema(it).payloadAsString() } ?: message.payloadAsString() } catch (e: Throwable) { message.payloadAsString() }
            val jsonObject = mapOf("topic" to message.topic, "headers" to message.headers, "payload" to payload)
            parsedMessage.writer().use { it.write(jsonObject.asString()) }

            debugLogWithTag("Successfully dumped the received message into $trackedMessagesDir")
        } catch (t: Throwable) {
            val errorMessage = "Failed to dump the tracked message into the $trackedMessagesDir, reason/s: ${t.message}"
            consoleLogWithTag(errorMessage, executionMode)
            // Any failure is logged and rethrown as a ContractException, which the caller's
            // listener catches.
            throw ContractException(errorMessage)
        }
    }
}
