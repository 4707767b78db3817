/*
 * Wraps a loaded AsyncSpec and answers the API layer's lookups over its operation exchanges.
 * exchanges is built once on first use: from the feature metadata for an AsyncApiSpecification,
 * otherwise by loading operations through the resolver. The lookups and getChannels all read from
 * that list. Each exchange gives its main operation and, if present, its reply operation, and each
 * action is resolved for an execution mode before matching, so one operation can count as SEND in
 * one mode and RECEIVE in another.
 */
package io.ralraro.async.api

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.asyncapi.AsyncApiSpecification
import io.ralraro.async.pattern2.equalsIgnoreCaseName
import io.ralraro.core.Resolver
import java.io.File

class AsyncSpecificationAPI(
    val specification: AsyncSpec
) {
    companion object {
        fun from(file: File, executionMode: ExecutionMode): AsyncSpecificationAPI {
            val executionInfo = SpecExecutionInfo.from(file)
            return AsyncSpecificationAPI(AsyncSpec.loadSpec(executionInfo, executionMode))
        }
    }

    /**
     * Read once at construction; AsyncScenarioAPI uses this same resolver to parse received
     * headers.
     */
    val resolver: Resolver = specification.featureMetadata.resolver

    val servers: List<ServerDTO> by lazy {
        specification.servers().map(::ServerDTO)
    }
    val exchanges: List<OperationExchange> by lazy {
        when (val spec = specification) {
            is AsyncApiSpecification -> spec.featureMetadata.exchanges()
            else -> spec.loadOperations(resolver)
        }
    }

    fun getMatchingByOperationId(
        operationId: String,
        action: AsyncActionType,
        executionMode: ExecutionMode = specification.executionMode
    ): OperationDTO? {
        return findOperation(
            predicate = { it.operationId == operationId },
            action = action,
            executionMode = executionMode
        )
    }

    /**
     * The channel address must match exactly, with case kept; the first match in exchange order
     * wins.
     */
    fun getMatchingByChannelName(
        channelName: String,
        action: AsyncActionType,
        executionMode: ExecutionMode = specification.executionMode
    ): OperationDTO? {
        return findOperation(
            predicate = { it.channelAddress == channelName },
            action = action,
            executionMode = executionMode
        )
    }

    fun getChannels(
        executionMode: ExecutionMode = specification.executionMode
    ): List<ChannelDTO> {
        // An exchange with a reply operation gives two channels, the main operation first, so the
        // list can be longer than exchanges.
        return exchanges.flatMap { exchange ->
            listOfNotNull(
                exchange.operation.toChannelDTO(executionMode),
                exchange.replyOperation?.toChannelDTO(executionMode)
            )
        }
    }

    /**
     * The resolved action's string form goes through AsyncActionType.from, which ignores case and
     * throws for any value other than send or receive.
     */
    private fun Operation.toChannelDTO(executionMode: ExecutionMode): ChannelDTO {
        return ChannelDTO(
            channelAddress = channelAddress,
            operationId = operationId,
            action = AsyncActionType.from(action.forExecutionMode(executionMode).toString())
        )
    }

    private fun findOperation(
        predicate: (Operation) -> Boolean,
        action: AsyncActionType,
        executionMode: ExecutionMode
    ): OperationDTO? {
        // Each operation is paired with its owning exchange so that the returned DTO can carry
        // that exchange.
        val candidates = exchanges.flatMap { exchange ->
            listOfNotNull(
                exchange to exchange.operation,
                exchange.replyOperation?.let { exchange to it }
            )
        }

        // Only the first candidate that fits both the predicate and the resolved action is used;
        // later matches are ignored.
        val result = candidates.firstOrNull { (_, op) ->
            predicate(op) && op.action.forExecutionMode(executionMode).equalsIgnoreCaseName(action)
        } ?: return null

        val (exchange, operation) = result
        // The opposite operation shares the operation id but has the reverse action
        val opposite = operation.operationId.takeIf { it.isNotEmpty() }?.let { id ->
            candidates.find { (_, op) ->
                op.operationId == id && op.action.forExecutionMode(executionMode).equalsIgnoreCaseName(action.reverse())
            }
        }
        // The nested opposite DTO gets only its exchange and operation, with no opposite of its
        // own, so the pairing goes just one level deep.
        return OperationDTO(
            exchange,
            operation,
            opposite?.let { OperationDTO(it.first, it.second) })
    }
}
