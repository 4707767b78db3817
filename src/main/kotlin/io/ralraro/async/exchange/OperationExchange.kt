/*
 * OperationExchange groups a primary operation with an optional reply, retry and DLQ operation,
 * along with the spec file, before and after fixtures and an example id. The derived lists gather
 * the operations and their addresses in a fixed order (primary, reply, retry, DLQ) and skip absent
 * ones; report mapping and the channel-name helpers work from these lists. For a RECEIVE, example
 * generation resolves the request first and then builds each follow-up message from that resolved
 * request. Backward-compatibility checks collect every mismatch instead of stopping at the first
 * one. Fixtures run only when a caller invokes the before or after runner.
 */
package io.ralraro.async.exchange

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.exchange.Action.RECEIVE
import io.ralraro.async.exchange.Action.SEND
import io.ralraro.async.core.messaging.exchange.dlq.DlqOperation
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.coverage.report.AsyncAPIOperationWithAction
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.pattern.ProtocolResolver
import io.ralraro.core.Resolver
import io.ralraro.core.Results
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.Value
import io.ralraro.enterprise.core.fixture.Fixture
import io.ralraro.enterprise.core.fixture.FixtureStage
import io.ralraro.async.core.script.ScriptExecutionHook
import io.ralraro.license.core.RalraroProtocol
import io.ralraro.reporter.model.AsyncAPIOperation
import java.io.File

// An OperationExchange represents the full interaction over channels in an AsyncAPI spec.
// It can consist of:
// - a single operation (send or receive)
// - a request/reply exchange: operation + reply, optionally with retry / DLQ
// - a retry flow and/or DLQ flow
data class OperationExchange(
    val operation: Operation,
    val replyOperation: Operation? = null,
    val retryOperation: RetryOperation? = null,
    val dlqOperation: DlqOperation? = null,
    val executionMode: ExecutionMode,
    val specFile: File,
    val beforeFixtures: List<Fixture>? = null,
    val afterFixtures: List<Fixture>? = null,
    val exampleId: String? = null,
) {
    // --- Derived operations / action helpers ---

    val action: Action
        get() = operation.action

    /**
     * Null when there is no reply operation; the list properties below keep the order primary,
     * reply, retry, DLQ and drop whichever of these are absent.
     */
    val replyAction: Action?
        get() = replyOperation?.action

    /**
     * All channel addresses involved in this exchange:
     * primary, reply, retry, DLQ (if present).
     */
    val channelAddresses: List<String>
        get() = listOfNotNull(
            operation.channelAddress,
            replyOperation?.channelAddress,
            retryOperation?.operation?.channelAddress,
            dlqOperation?.operation?.channelAddress
        )

    /**
     * All operations involved in this exchange.
     */
        val operations: List<Operation>
            get() = listOfNotNull(
                operation,
                replyOperation,
                retryOperation?.operation,
                dlqOperation?.operation
            )

    /**
     * Distinct Actions involved in this exchange.
     */
    val actions: Set<Action>
        get() = operations.map { it.action }.toSet()

    /**
     * Builds a one-sentence description that is also used as the name of a generated example.
     */
    fun describe(): String {
        val stringBuilder = StringBuilder()

        // The first matching branch wins, so the order of branches matters. For example, a RECEIVE
        // with reply, retry and DLQ all present matches the first branch, and its DLQ channel is
        // never mentioned.
        when {
            operation.action == RECEIVE && replyOperation != null && retryOperation != null -> {
                // Upon receiving a message, the server should retry
                stringBuilder.append(
                    "Upon receiving a message on '${operation.channelAddress}' channel, " +
                        "should send retry message on '${retryOperation.operation.channelAddress}' channel " +
                        "and eventually send a message on '${replyOperation.channelAddress}' channel."
                )
            }
            // Reached only when there is no reply, because the first branch already took any
            // RECEIVE that has both a reply and a retry.
            operation.action == RECEIVE && retryOperation != null && dlqOperation != null -> {
                // Upon receiving a message, the server should retry and ultimately fail (send to DLQ)
                stringBuilder.append(
                    "Upon receiving a message on '${operation.channelAddress}' channel, " +
                        "should send retry message on '${retryOperation.operation.channelAddress}' channel " +
                        "and eventually send a message on DLQ '${dlqOperation.operation.channelAddress}' channel."
                )
            }
            // Reply without retry; a DLQ present alongside the reply is not mentioned here.
            operation.action == RECEIVE && replyOperation != null -> {
                stringBuilder.append(
                    "Upon receiving a message on '${operation.channelAddress}' channel, " +
                        "should send a message on '${replyOperation.channelAddress}' channel."
                )
            }
            // Retry without reply; a DLQ here would already have matched the retry-and-DLQ branch.
            operation.action == RECEIVE && retryOperation != null -> {
                // Receive + retry (no reply)
                stringBuilder.append(
                    "Upon receiving a message on '${operation.channelAddress}' channel, " +
                        "should send retry message on '${retryOperation.operation.channelAddress}' channel."
                )
            }
            operation.action == RECEIVE && dlqOperation != null -> {
                // Receive + DLQ (no retry, no reply)
                stringBuilder.append(
                    "Upon receiving a message on '${operation.channelAddress}' channel, " +
                        "should send a message on DLQ '${dlqOperation.operation.channelAddress}' channel."
                )
            }
            // A SEND whose reply is null. A SEND with a reply skips this branch and also the
            // RECEIVE branch below, so it falls to the generic branch.
            operation.action == SEND && replyOperation == null -> {
                stringBuilder.append(
                    "Should send a message on '${operation.channelAddress}' channel."
                )
            }
            operation.action == RECEIVE -> {
                stringBuilder.append(
                    "Should receive a message on '${operation.channelAddress}' channel."
                )
            }
            else -> {
                // Turns the enum name into a capitalised verb. For example, SEND becomes "send"
                // and then "Send", giving "Send 'orders' channel." for address orders.
                val actionString = operation.action.name
                    .lowercase()
                    .replaceFirstChar { it.uppercaseChar() }
                stringBuilder.append(
                    "$actionString '${operation.channelAddress}' channel."
                )
            }
        }

        // Only the primary operation's message example is named; examples on reply, retry or DLQ
        // operations are ignored.
        operation.messageExample?.let { example ->
            stringBuilder.append(" Example: ${example.name}")
        }

        return stringBuilder.toString()
    }

    /**
     * The when is exhaustive over SEND and RECEIVE, so every exchange yields an example whose name
     * is the text from describe.
     */
    fun generateExample(resolver: Resolver): ExternalisedExample =
        when (operation.action) {
            // For a SEND the resolved message is stored as send, and there is no receive part.
            SEND -> {
                val resolvedMessage = operation.resolveMessage(resolver)

                ExternalisedExample(
                    name = describe(),
                    send = resolvedMessage.externalisedExamplePayload
                )
            }
            RECEIVE -> {
                // The request is resolved once and reused: its payload becomes the receive part,
                // and its message value feeds the correlation-id lookup below.
                val request = operation.resolveMessage(resolver)
                // The correlation-id result, after withDefault with the identity mapper, becomes
                // the request context for every follow-up message. Reply, retry and DLQ payloads
                // are therefore all derived against the same request.
                val resolvedRequest = operation.messagePattern.resolveCorrelationId(
                    request.messageValue,
                    resolver
                )?.withDefault(null, ::asValue)

                // Each follow-up part is null when its operation is absent.
                ExternalisedExample(
                    name = describe(),
                    receive = request.externalisedExamplePayload,
                    send = replyOperation?.resolveMessage(resolver, resolvedRequest)?.externalisedExamplePayload,
                    retry = retryOperation?.operation?.resolveMessage(resolver, resolvedRequest)?.externalisedExamplePayload,
                    dlq = dlqOperation?.operation?.resolveMessage(resolver, resolvedRequest)?.externalisedExamplePayload
                )
            }
        }

    /**
     * Refers only to the primary operation's example, the same one that describe appends.
     */
    fun getExampleReferenceOrNull(): NamedMessageExample? = operation.messageExample

    /**
     * Map this exchange into AsyncAPIOperations for HTML report generation.
     * Each channel whose protocol can be resolved is labelled by its own
     * action applied to the given operation name.
     */
    fun toOperationMappings(
        operationName: String,
        spec: AsyncSpec,
        config: RalraroConfig
    ): Set<AsyncAPIOperationWithAction> {

        // Operations whose protocol cannot be resolved are dropped, so the set may have fewer
        // entries than the exchange has operations. Converting to a set collapses equal mappings.
        return operations.mapNotNull { channelOperation ->
            val protocol = channelOperation
                .resolveProtocol(spec, config)
                ?: return@mapNotNull null

            // Each entry gets its own operation name, derived from its action and the shared name,
            // so the primary and reply entries can be told apart in the report.
            AsyncAPIOperationWithAction(
                operation = AsyncAPIOperation(
                    operationName = channelOperation.action.forOperationName(operationName).toString(),
                    channelAddress = channelOperation.channelAddress,
                    channelName = channelOperation.channel.name,
                    protocol = protocol
                ),
                action = channelOperation.action
            )
        }.toSet()
    }

    // Any failure while resolving the protocol is treated as "no protocol"
    private fun Operation.resolveProtocol(spec: AsyncSpec, config: RalraroConfig): RalraroProtocol? =
        runCatching {
            // runCatching turns an exception from either resolution step into null, so one bad
            // channel drops only its own entry.
            findProtocol(
                ProtocolResolver.resolveFromSource(spec, this, config, executionMode).protocol
            )
        }.getOrNull()

    /**
     * The executor is registered when the companion is initialised; putIfAbsent keeps any executor
     * already registered under "script".
     */
    companion object {
        // An example's fixture of type `script` runs through the core layer's script hook.
        init { Fixture.executors.putIfAbsent("script", ScriptExecutionHook.Companion::runFixture) }

        /**
         * Addresses of the primary channels of exchanges whose action is RECEIVE.
         */
        fun List<OperationExchange>.receiveChannelNames(): Set<String> =
            mapNotNull { (primaryOperation) ->
                primaryOperation.takeIf { it.action == RECEIVE }?.channelAddress
            }.toSet()

        /**
         * Addresses of the channels that are "targets":
         * the primary channel when SEND, the reply channel when RECEIVE.
         */
        fun List<OperationExchange>.targetChannelNames(): Set<String> =
            mapNotNull { (primaryOperation, replyOperation) ->
                when (primaryOperation.action) {
                    // A RECEIVE without a reply contributes no target, so such exchanges are
                    // absent from the result.
                    RECEIVE -> replyOperation?.channelAddress
                    // For a SEND any reply channel is ignored; only the primary address counts as
                    // a target.
                    SEND -> primaryOperation.channelAddress
                }
            }.toSet()

        /**
         * All channels involved in this set of exchanges.
         */
        fun List<OperationExchange>.allChannelNames(): Set<String> =
            this
                .flatMap(OperationExchange::channelAddresses)
                .toSet()
    }

    // -------------------------------------------------------------------------
    // Fixtures
    // -------------------------------------------------------------------------

    fun runBeforeFixtures(): Results {
        // Fixtures run in list order, numbered from 1 in both the log line and the execute call. A
        // null fixture list yields an empty Results.
        val results = beforeFixtures.orEmpty().mapIndexed { index, fixture ->
            consoleLogWithTag("Executing before fixture no. ${index + 1}...", executionMode)
            // The same positional number is passed to execute, so logged and reported fixture
            // numbers match.
            fixture.execute(true, exampleId.orEmpty(), FixtureStage.BEFORE, index + 1)
        }
        // All fixtures are executed before conversion, so a failing fixture does not stop the
        // later ones unless execute throws.
        return Results(results.map { it.toResult() })
    }

    /**
     * Mirrors the before runner, using the after list and the AFTER stage.
     */
    fun runAfterFixtures(): Results {
        // A null after list runs nothing and returns an empty Results.
        val results = afterFixtures.orEmpty().mapIndexed { index, fixture ->
            consoleLogWithTag("Executing after fixture no. ${index + 1}...", executionMode)
            fixture.execute(true, exampleId.orEmpty(), FixtureStage.AFTER, index + 1)
        }
        return Results(results.map { it.toResult() })
    }

    // -------------------------------------------------------------------------
    // Backward compatibility
    // -------------------------------------------------------------------------

    fun checkBackwardCompatibility(
        other: OperationExchange,
        resolver: Resolver,
        otherResolver: Resolver
    ): List<Result> {
        // Every mismatch is appended rather than returned early, so one call reports action,
        // address, message, reply, retry and DLQ differences together.
        val allResults = mutableListOf<Result>()

        // Action compatibility
        if (this.operation.action != other.operation.action) {
            // The breadcrumb uses the other exchange's operation name, locating the failure in the
            // newer spec.
            allResults += Result.Failure(
                "Changing the action from ${this.operation.action} to ${other.operation.action} is not backwards compatible",
                breadCrumb = "operations.${other.operation.name}"
            )
        }

        // Channel address compatibility (primary operation)
        if (this.operation.channelAddress != other.operation.channelAddress) {
            // The breadcrumb points to the address under the other exchange's channel name.
            allResults += Result.Failure(
                "Changing the topic address from '${this.operation.channelAddress}' to '${other.operation.channelAddress}' is not backwards compatible",
                breadCrumb = "operations.${other.operation.name}.channel.${other.operation.channel.name}.address"
            )
        }

        // Message compatibility for the primary operation
        allResults += this.operation.messagePattern.matchAgainstMessage(
            otherMessagePattern = other.operation.messagePattern,
            path = "operations.${other.operation.name}.messages",
            thisResolver = resolver,
            otherResolver = otherResolver,
            action = this.operation.action
        )

        // Reply-specific compatibility (if applicable)
        this.replyOperation?.checkReplyCompatibility(other, resolver, otherResolver)?.let {
            // The whole other exchange is handed over. When this exchange has no reply, no reply
            // check happens even if the other one has a reply.
            allResults.addAll(it)
        }

        // Retry-specific compatibility (if applicable)
        this.retryOperation?.checkBackwardsCompatibility(other, resolver, otherResolver)?.let {
            // Skipped entirely when this exchange has no retry operation.
            allResults.addAll(it)
        }

        // DLQ-specific compatibility (if applicable)
        this.dlqOperation?.checkBackwardCompatibility(other, resolver, otherResolver)?.let {
            // Skipped entirely when this exchange has no DLQ operation.
            allResults.addAll(it)
        }

        // Returns a read-only copy so callers cannot change the accumulated list.
        return allResults.toList()
    }

    /**
     * Identity mapper passed to withDefault in generateExample, so the resolved value goes through
     * unchanged.
     */
    private fun asValue(value: Value): Value = value
}
