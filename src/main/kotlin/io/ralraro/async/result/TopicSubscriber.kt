/*
 * Runs asynchronous contract scenarios for one operation exchange: it sends the initial operation
 * through a client and, when a reply is expected, listens on the reply topic first so that the
 * reply can be read later. Listening clients are kept per topic in a map. Each has a background
 * thread that pushes incoming messages into an unbounded per-topic channel, which receiveBlocking
 * reads under a timeout and filters by correlation id. Every use of a subscription ends by
 * scheduling that topic's shutdown, and a version counter on the handle lets a later use cancel or
 * outdate an earlier scheduled shutdown. A failing before fixture is thrown as
 * BeforeFixturesFailure, so buildThrownResult can report it apart from message failures.
 */
package io.ralraro.async.result

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.amqp.AsyncClient
import io.ralraro.async.amqp.ServerWithTopics
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.message.MessageValue
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern.ProtocolResolver
import io.ralraro.async.handler.factory.OperationHandlerFactory
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.pattern2.orSuccess
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.Value
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.joda.time.Instant
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Coordinates subscriber lifecycle for topics. A subscriber per topic is started lazily and
 * stopped after an idle timeout.
 */
class TopicSubscriber(
    val subscriberName: String,
    val verbose: Boolean,
    val scenario: OperationExchange,
    val resolver: Resolver,
    val ralraroConfig: RalraroConfig,
    val topicConfig: AsyncSpec,
    val externalConfig: AsyncExternalConfig = AsyncExternalConfig(),
    val executionMode: ExecutionMode = ExecutionMode.TEST,
    // The idle thread ends a second after the last scheduled shutdown has run; the next schedule
    // starts a new one.
    private val scheduler: ScheduledExecutorService = ScheduledThreadPoolExecutor(1).apply {
        setKeepAliveTime(1, TimeUnit.SECONDS)
        allowCoreThreadTimeOut(true)
    },
    private val subscriberFactory: (Operation, TimeoutConfig) -> AsyncClient = { operation, timeout ->
        AsyncClient.createClient(operation, timeout, resolver, topicConfig, executionMode, verbose, externalConfig, ralraroConfig)
    },
) {
    // One listening client per topic. lock guards future and version. It is always taken while
    // holding the subscribers lock, never the other way round.
    private class SubscriberHandle(
        val subscriber: AsyncClient,
        val thread: Thread,
    ) {
        val lock = Any()
        /**
         * The pending scheduled shutdown for this topic, or null when none is pending or after
         * shutdownSubscriber has claimed the handle.
         */
        var future: ScheduledFuture<*>? = null
        /**
         * A scheduled shutdown acts only if this still equals the value it captured when it was
         * scheduled. It is bumped on every reuse and every reschedule.
         */
        var version: Long = 0

        /**
         * Must be called holding lock. cancel(false) cannot stop a task that is already running,
         * but that task then blocks on the subscribers lock and sees the bumped version, so it
         * returns without stopping anything.
         */
        fun invalidate() {
            version += 1
            future?.cancel(false)
            future = null
        }
    }

    // Keyed by channelAddress and guarded by synchronizing on the map itself.
    private val subscribers = mutableMapOf<String, SubscriberHandle>()
    // Guarded by its own monitor. Nothing here removes a channel, so messages left over after a
    // subscriber stops are still read by the next receive on that topic.
    private val channels = mutableMapOf<String, Channel<MessageValue>>()

    fun getAction(): Action = scenario.operation.action

    fun getTopicName() : String = scenario.operation.channelAddress

    fun getOperationId(): String = scenario.operation.operationId

    fun getReplyTopic(): String? = scenario.replyOperation?.channelAddress

    fun getRetryTopic(): String? = scenario.retryOperation?.operation?.channelAddress

    fun getDlqTopic(): String? = scenario.dlqOperation?.operation?.channelAddress

    // Null reply, retry and DLQ topics are dropped and duplicates collapse in the set. For
    // example, with no retry or DLQ operation and a reply on the same topic as the main one, only
    // one topic is resolved.
    fun getSubscriptions(): Set<ServerWithTopics> =
        ProtocolResolver.resolveAll(
            topicConfig,
            setOfNotNull(getTopicName(), getReplyTopic(), getRetryTopic(), getDlqTopic()),
            ralraroConfig,
            executionMode
        )

    // A failing before fixture throws BeforeFixturesFailure out of here before anything is sent.
    fun runScenario(timeout: TimeoutConfig = TimeoutConfig(), runBeforeFixtures: Boolean): AsyncResult {
        if (runBeforeFixtures) runBeforeFixtures()
        return runScenarioContext(scenario, timeout)
    }

    // With a reply operation, the reply topic is subscribed before the initial client sends, so a
    // fast reply is buffered rather than missed. Subscription errors come back as an AsyncResult,
    // not as an exception. runBefore = false keeps the subscriber alive for a 10 000 ms grace
    // period, long enough for a later awaitResponse to reuse it.
    fun runScenarioContext(exchange: OperationExchange, timeout: TimeoutConfig = TimeoutConfig()): AsyncResult {
        val testStartTime = Instant.now()
        val initialOperation = exchange.operation
        val subsequentOperation = exchange.replyOperation
        // This client sends the initial operation. It is separate from any listening subscriber.
        val subscriber = createSubscriber(initialOperation, timeout)

        if (subsequentOperation != null) {
            return executeWithSubscription(
                operation = subsequentOperation,
                timeout = timeout,
                onError = { error, errorSubscriber -> buildErrorResponse(subsequentOperation, exchange, testStartTime, error, errorSubscriber) },
                block = { subscriber.createClient(initialOperation, exchange) },
                runBefore = false
            )
        }

        return subscriber.createClient(initialOperation, exchange)
    }

    // After fixtures run only when the main result succeeded. Their failure is attached as
    // afterFixtureResult and leaves the main result unchanged. Any throwable is wrapped and
    // rethrown, and buildThrownResult later walks that cause chain.
    fun runWithFixtures(timeout: TimeoutConfig = TimeoutConfig()): AsyncResult {
        val testStartTime = Instant.now()

        try {
            val messageHandler = OperationHandlerFactory.createOperation(this, scenario, executionMode)
            val result = messageHandler.process(timeout, testStartTime)
            if (!result.isSuccessful()) return result

            consoleLogWithTag("Executing after fixtures...", executionMode)
            val fixtureResults = scenario.runAfterFixtures()
            if (fixtureResults.success()) {
                consoleLogWithTag("The after fixtures execution succeeded.")
                return result
            } else {
                val failure = Result.Failure(fixtureResults.distinctReport())
                consoleLogWithTag("The after fixtures execution failed: ${failure.reportString()}")
                return result.copy(afterFixtureResult = failure)
            }
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while executing the test: ${e.message}", executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
            e.printStackTrace()
            throw Exception(e)
        }
    }

    fun getCorrelationId(result: AsyncResult, operation: Operation): Value? =
        result.message?.let { message ->
            operation.messagePattern.resolveCorrelationId(message, resolver)?.withDefault(null) { it }
        }

    // Builds a fresh client only to read its protocol. The client is neither started nor stored in
    // subscribers.
    fun getProtocol(operation: Operation, timeout: TimeoutConfig): AsyncProtocol =
        createSubscriber(operation, timeout).protocol

    // onBefore runs only after the subscription is started, so anything it triggers is already
    // being listened for. Errors are rethrown as a ContractException built by throwSubscribeError.
    fun receiveMessage(
        operation: Operation,
        correlationId: Value? = null,
        timeout: TimeoutConfig = TimeoutConfig(),
        onBefore: () -> Unit = {},
    ): MessageValue {
        val testStartTime = Instant.now()

        return executeWithSubscription(
            operation = operation,
            timeout = timeout,
            onError = { error, subscriberOverride -> throwSubscribeError(operation, testStartTime, error, subscriberOverride) },
            before = {
                if (verbose) consoleLogWithTag("Waiting for a message on topic '${operation.channelAddress}'...", executionMode)
                onBefore()
            },
            block = {
                receiveBlocking(operation, correlationId, timeout.messageWaitTimeout)
            },
            runBefore = true
        )
    }

    fun awaitResponse(
        subsequentOperation: Operation,
        correlationId: Value?,
        timeout: TimeoutConfig,
        testStartTime: Instant,
        runBeforeFixtures: Boolean
    ): AsyncResult {
        // Resolved before the try block so the catch block can still tag the failed record with
        // the protocol.
        val subsequentProtocol = getProtocol(subsequentOperation, timeout)
        // Any exception, including a receive timeout, becomes a failed message record instead of
        // propagating.
        return try {
            val messageValue = receiveMessage(subsequentOperation, correlationId, timeout) {
                if (runBeforeFixtures) {
                    runBeforeFixtures()
                }
            }
            // The received message is checked against the operation's pattern and example. Whether
            // response values are validated is decided by the config.
            val result = subsequentOperation.messagePattern.matchMessage(
                messageValue,
                resolver,
                subsequentOperation.messageExample,
                ralraroConfig.isResponseValueValidationEnabled()
            )
            val record = MessageResult.create(messageValue, result, subsequentProtocol, subsequentOperation.messagePattern)
            AsyncResult(
                record,
                operationExchange = scenario,
                duration = Instant.now().millis - testStartTime.millis
            )
        } catch (e: Exception) {
            val failure = Result.Failure(e.message ?: "Some error occurred while waiting for a message on topic '${subsequentOperation.channelAddress}'" )
            val record = MessageResult.create(null, failure, subsequentProtocol)
            AsyncResult(
                record,
                operationExchange = scenario,
                duration = Instant.now().millis - testStartTime.millis
            )
        }
    }

    // Subscribes once per distinct channel address; for example, two operations on the same topic
    // give one subscription. block returns null, so only onError yields a non-null value. The
    // first failure ends the loop and is returned, while the subscriptions already made keep their
    // 10 000 ms grace period. A null return means every topic was subscribed.
    fun subscribeAll(
        operations: List<Operation>,
        timeout: TimeoutConfig,
        testStartTime: Instant
    ): AsyncResult? {
        operations
            .distinctBy { it.channelAddress }
            .forEach { operation ->
                var protocolRef: AsyncProtocol? = null
                val subscribeError = executeWithSubscription(
                    operation = operation,
                    timeout = timeout,
                    onError = { error, subscriber ->
                        protocolRef = subscriber.protocol
                        error
                    },
                    block = { null },
                    runBefore = false
                )

                if (subscribeError != null) {
                    val failure = Result.Failure(subscribeError.message ?: "Some error occurred while subscribing to the topic '${operation.channelAddress}'" )
                    val protocol = protocolRef ?: getProtocol(operation, timeout)
                    return AsyncResult(
                        MessageResult.create(null, failure, protocol),
                        operationExchange = scenario,
                        duration = Instant.now().millis - testStartTime.millis
                    )
                }
            }

        return null
    }

    // Null expectations skip both staleness checks, so this stops the topic's subscriber at once,
    // whatever its version.
    private fun stopSubscriber(topic: String) {
        shutdownSubscriber(topic, expectedHandle = null, expectedVersion = null)
    }

    private fun runBeforeFixtures() {
        consoleLogWithTag("Executing before fixtures...", executionMode)
        val fixtureResults = scenario.runBeforeFixtures()
        if (fixtureResults.success()) {
            consoleLogWithTag("The before fixtures execution succeeded.")
            return
        }

        val failure = Result.Failure(fixtureResults.distinctReport())
        consoleLogWithTag("The before fixtures execution failed: ${failure.reportString()}")
        throw BeforeFixturesFailure(failure)
    }

    // Private, so only this class raises it and only buildThrownResult looks for it.
    private class BeforeFixturesFailure(val failure: Result.Failure) :
        ContractException("The before fixtures execution failed: ${failure.reportString()}")

    /**
     * The record of a run that threw: a failing before fixture fills beforeFixtureResult, any other
     * error fails the primary message, as buildErrorResponse does.
     */
    fun buildThrownResult(e: Throwable, testStartTime: Instant): AsyncResult {
        /**
         * The protocol name is lowercased and then matched against AsyncProtocol values. If none
         * matches, first throws NoSuchElementException.
         */
        val protocol = ProtocolResolver.resolveFromSource(topicConfig, scenario.operation, ralraroConfig, executionMode).protocol.lowercase()
        /**
         * Walks the whole cause chain, because runWithFixtures and other callers may wrap the
         * fixture failure one or more levels deep.
         */
        val fixtureFailure = generateSequence(e) { it.cause }.filterIsInstance<BeforeFixturesFailure>().firstOrNull()?.failure
        // After a failing before fixture nothing was sent: the empty message result only names the
        // protocol, so the report lists the test under its operation.
        val messageResult = fixtureFailure?.let { Result.Success() }
            ?: Result.Failure((e.cause ?: e).message ?: "Some error occurred while executing the test")
        return AsyncResult(
            MessageResult.create(null, messageResult, AsyncProtocol.entries.first { it.value == protocol }),
            operationExchange = scenario,
            duration = Instant.now().millis - testStartTime.millis,
            beforeFixtureResult = fixtureFailure
        )
    }

    // Steps run in order: start or reuse the topic's subscriber, which cancels any pending
    // shutdown; run before; then run block. On an exception, onError either maps it to a T or
    // throws. The finally block always schedules a shutdown, even after onError throws.
    private fun <T> executeWithSubscription(
        operation: Operation,
        timeout: TimeoutConfig,
        before: () -> Unit = {},
        onError: (Exception, AsyncClient) -> T,
        block: () -> T,
        runBefore: Boolean
    ): T {
        val topic = operation.channelAddress
        var subscriber: AsyncClient? = null
        var handle: SubscriberHandle? = null

        // A grace of 0 ms applies when runBefore is true (receiving now); otherwise the grace is
        // 10 000 ms, for a subscription set up ahead of a later receive.
        val gracePeriodMillis = if (runBefore) 0L else 10_000L

        try {
            handle = getOrStartSubscriber(operation) {
                createSubscriber(operation, timeout).also { subscriber = it }
            }

            before()

            return block()
        } catch (e: Exception) {
            // The handle's subscriber is preferred. Next comes the one created before
            // startListening failed, so no handle was stored. A new client is built only if
            // neither exists.
            val fallbackSubscriber = handle?.subscriber ?: subscriber ?: createSubscriber(operation, timeout)
            return onError(e, fallbackSubscriber)
        } finally {
            scheduleShutdown(topic, delayMs = gracePeriodMillis)
        }
    }

    private fun createSubscriber(operation: Operation, timeout: TimeoutConfig): AsyncClient =
        subscriberFactory(operation, timeout)

    // trySend on an UNLIMITED channel does not suspend, so the listener thread is never blocked by
    // a slow reader. The send result is ignored.
    private fun startListening(subscriber: AsyncClient, topic: String): Thread =
        subscriber.startListening(
            subscriberThreadName = getSubscriberThreadName(topic),
            executionMode = executionMode,
            topic = topic
        ) { message ->
            getOrCreateChannel(topic).trySend(message)
        }

    private fun getSubscriberThreadName(topic: String): String =
        ProtocolResolver.resolveName(topicConfig, topic, ralraroConfig, executionMode)

    // Creating the client and starting its thread both happen under the subscribers lock, so two
    // callers for the same topic cannot start two listeners. Reusing an existing handle
    // invalidates any shutdown already scheduled for it.
    private fun getOrStartSubscriber(operation: Operation, create: () -> AsyncClient): SubscriberHandle {
        val topic = operation.channelAddress
        synchronized(subscribers) {
            val handle = subscribers[topic]
            if (handle == null) {
                val subscriber = create()
                val thread = startListening(subscriber, topic)
                return SubscriberHandle(subscriber, thread).also { subscribers[topic] = it }
            }

            synchronized(handle.lock) {
                handle.invalidate()
            }
            return handle
        }
    }

    // Does nothing when the topic has no handle, which is the usual case after receiveBlocking has
    // already stopped it. The version captured here becomes stale after any later reuse or
    // reschedule.
    private fun scheduleShutdown(topic: String, delayMs: Long) {
        synchronized(subscribers) {
            val handle = subscribers[topic] ?: return
            synchronized(handle.lock) {
                handle.future?.cancel(false)
                handle.version += 1
                val scheduledVersion = handle.version
                handle.future = scheduler.schedule({
                    shutdownSubscriber(topic, expectedHandle = handle, expectedVersion = scheduledVersion)
                }, delayMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    // The handle is removed from the map under both locks. stop and join run after the locks are
    // released, so a slow stop does not block other topics. Failures in either are swallowed by
    // runCatching.
    private fun shutdownSubscriber(topic: String, expectedHandle: SubscriberHandle?, expectedVersion: Long?) {
        val handle: SubscriberHandle
        synchronized(subscribers) {
            handle = subscribers[topic] ?: return
            synchronized(handle.lock) {
                // A scheduled shutdown is stale if the handle was replaced or reused since it was planned
                if (expectedHandle != null && handle !== expectedHandle) return
                if (expectedVersion != null && handle.version != expectedVersion) return
                handle.future = null
                subscribers.remove(topic)
            }
        }

        debugLogWithTag("Shutting down subscriber for '$topic'")
        runCatching { handle.subscriber.stop() }
        runCatching {
            // Waits at most 2000 ms for the listener thread. A thread still alive after that is
            // only logged.
            handle.thread.join(2000)
            if (handle.thread.isAlive) {
                debugLogWithTag("Warning: subscriber thread ${handle.thread.name} did not terminate gracefully",
                    executionMode)
            }
        }
    }

    // getOrPut runs under the lock, so concurrent listener and reader threads always share one
    // channel per topic.
    private fun getOrCreateChannel(topic: String): Channel<MessageValue> =
        synchronized(channels) { channels.getOrPut(topic) { Channel(Channel.UNLIMITED) } }

    // Blocks the calling thread until a matching message arrives or the timeout expires.
    private fun receiveBlocking(operationInfo: Operation, correlationId: Value?, timeoutMs: Long?): MessageValue {
        return runBlocking {
            try {
                // Falls back to 10 000 ms when no message wait timeout is configured (0). The timeout
                // is caught inside runBlocking and rethrown as a ContractException.
                withTimeout(timeoutMs?.takeIf { it > 0 } ?: 10_000L) {
                    val channel = getOrCreateChannel(operationInfo.channelAddress)
                    receiveMatching(channel, operationInfo, correlationId)
                }
            } catch (timeoutError: TimeoutCancellationException) {
                // The timeout is rethrown as a ContractException, so executeWithSubscription's
                // catch passes it to onError.
                throw ContractException("Timeout waiting for a message on topic '${operationInfo.channelAddress}'." + newLine + "Refer to Message Count Report to verify the message counts on different topics.")
            } finally {
                // Stops the subscriber immediately, whether a message matched, the wait timed out
                // or another error occurred. The 0 ms shutdown scheduled afterwards then finds no
                // handle.
                stopSubscriber(operationInfo.channelAddress)
            }
        }
    }

    // Returning Nothing lets this serve as onError for any T, such as MessageValue in
    // receiveMessage.
    private fun throwSubscribeError(operation: Operation, testStartTime: Instant, e: Exception, subscriberOverride: AsyncClient): Nothing {
        // The failure is formatted through the same AsyncResult report path that is used for
        // returned errors.
        val errorResult = buildErrorResponse(operation, scenario, testStartTime, e, subscriberOverride)
        val errorMessage = errorResult.withDestinations().readReportString()
        throw ContractException(errorMessage, breadCrumb = operation.channelAddress)
    }

    private fun buildErrorResponse(
        operation: Operation,
        context: OperationExchange,
        testStartTime: Instant,
        e: Exception,
        subscriber: AsyncClient
    ): AsyncResult {
        val failure = Result.Failure(e.message ?: "Some error occurred while subscribing to the topic '${operation.channelAddress}'")
        return AsyncResult(
            MessageResult.create(null, failure, subscriber.protocol),
            operationExchange = context,
            duration = Instant.now().millis - testStartTime.millis
        )
    }

    // Non-matching messages are taken off the channel and dropped. With a null correlationId, orSuccess
    // accepts the first message. The loop ends only on a match or when the surrounding withTimeout
    // cancels it.
    private suspend fun receiveMatching(channel: Channel<MessageValue>, operation: Operation, correlationId: Value?): MessageValue {
        while(true) {
            // The schema is attached before matching, so both the correlation check and the
            // verbose report use the typed message.
            val message = channel.receive().withSchema(operation.messagePattern)

            // With a correlation id, the message is checked against it; without one, orSuccess
            // turns the null into a success.
            val result = correlationId?.let { id ->
                operation.messagePattern.matchCorrelationId(id, message, resolver)
            }.orSuccess()

            if(verbose)
                consoleLogWithTag("Received a message on topic '${operation.channelAddress}' (match=${result.isSuccess()}):\n${message.toReport()}", executionMode)

            if(result.isSuccess()) {
                return message
            } else {
                if(verbose) {
                    consoleLogWithTag(result.reportString(), executionMode)
                    consoleLogWithTag("Message didn't match the expected correlationId, waiting for another message..", executionMode)
                }
            }
        }
    }
}
