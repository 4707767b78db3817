/*
 * Compares two async features operation by operation and gathers one result per old operation into
 * Results. New operations sit in a working list, and each match is removed from it. So no new
 * operation is paired twice, and the pairing depends on the order of the old operations. An
 * unmatched old operation fails as a removal. A matched pair fails only if its own compatibility
 * check yields failures.
 */
package io.ralraro.async.support.cli

import io.ralraro.async.support.feature.SpecFeature
import io.ralraro.async.result.AsyncScenarioDetailsForResult as AsyncScenarioDetails
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.core.Result
import io.ralraro.core.Results

// Each old operation is paired with a new one matched by name first, then by channel, action and reply channel.
fun compare(oldFeature: SpecFeature, newFeature: SpecFeature): Results {
    // New operations still unmatched at the end produce no result, so additions are never
    // reported.
    val remaining: MutableList<OperationExchange> = newFeature.channels.map { it.scenario }.toMutableList()

    // Example: if old 'send' on channel a is renamed to 'publish' on channel a with the same
    // action and reply channel, the name test fails but the second lookup pairs them.
    return oldFeature.channels.map { it.scenario }.map { oldExchange ->
        oldExchange to (remaining.findAndRemove { sameName(oldExchange, it) } ?: remaining.findAndRemove { matchesReversed(oldExchange, it) })
    }.map { (oldExchange, newExchange) ->
        if(newExchange == null) {
            Result.Failure(
                "Removing the operation '${oldExchange.operation.name}' is not backwards compatible",
                contractPath = "operations.${oldExchange.operation.name}"
            ).updateScenario(
                AsyncScenarioDetails(
                    scenarioName = oldExchange.describe(),
                    operationName = oldExchange.operation.name,
                    operationAction = oldExchange.operation.action.name,
                    operationTopic = oldExchange.operation.channelAddress
                )
            )
        }
        else {
            // Only failures are kept; any other kinds of result from the exchange check are
            // dropped.
            val failures =
                oldExchange.checkBackwardCompatibility(
                    newExchange,
                    oldFeature.resolver,
                    newFeature.resolver
                ).filterIsInstance<Result.Failure>()

            if (failures.isEmpty()) {
                Result.Success()
            } else {
                // The scenario details carry the new operation's name, action and channel, while
                // the scenario name still describes the old operation.
                Result.Failure.fromFailures(failures).updateScenario(
                    AsyncScenarioDetails(
                        scenarioName = oldExchange.describe(),
                        operationName = newExchange.operation.name,
                        operationAction = newExchange.operation.action.name,
                        operationTopic = newExchange.operation.channelAddress
                    )
                )
            }
        }
    }.let {
        Results(it)
    }
}

private fun MutableList<OperationExchange>.findAndRemove(matching: (OperationExchange) -> Boolean): OperationExchange? {
    val toRemove = this.firstOrNull(matching)

    if (toRemove != null)
        this.remove(toRemove)

    return toRemove
}

private fun matchesOperation(c1: OperationExchange, c2: OperationExchange): Boolean {
    return c1.operation.channelAddress == c2.operation.channelAddress
            && c1.operation.action == c2.operation.action
            && c1.replyOperation?.channelAddress == c2.replyOperation?.channelAddress
}

private fun sameName(c1: OperationExchange, c2: OperationExchange): Boolean =
    c1.operation.name == c2.operation.name

/**
 * The arguments are swapped, but matchesOperation only compares with equality, so the outcome is
 * the same either way.
 */
private fun matchesReversed(c1: OperationExchange, c2: OperationExchange): Boolean =
    matchesOperation(c2, c1)
