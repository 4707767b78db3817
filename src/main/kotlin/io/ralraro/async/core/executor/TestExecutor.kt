/*
 * Runs one operation exchange through subclass hooks and turns the outcome into an AsyncResult.
 * execute takes one of three paths. If the action, viewed for test mode, is RECEIVE, it only
 * awaits and validates a message. With no reply operation, it does a single send. Otherwise it
 * sends, then awaits and validates the reply. Throwables from execute are logged and rethrown
 * wrapped.
 */
package io.ralraro.async.core.executor

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig

abstract class TestExecutor {
    abstract val name: String
    abstract val isEnabled: Boolean

    abstract val operationExchange: OperationExchange

    abstract val resolver: Resolver
    abstract val config: RalraroConfig
    abstract val topicConfig: AsyncSpec

    val executionMode: ExecutionMode = ExecutionMode.TEST

    abstract fun executeOperation(exchange: OperationExchange): AsyncResult
    abstract fun executeMessage(operation: Operation): MessageValue
    fun execute(): AsyncResult {
        try {
            operationExchange.run {
                // In receive mode only the incoming message is awaited and validated
                if (operation.action.forMode(this@TestExecutor.executionMode) == Action.RECEIVE)
                    return executeReceive(operation, this)
                // Without a reply operation, the subclass's send result is returned as is.
                if (replyOperation == null)
                    return executeOperation(operationExchange)

                val result = executeOperation(operationExchange)

                // The reply is awaited only after the send's result passed; otherwise the failing
                // send result is returned and no reply is read.
                if (result.actualMessageResult.isSuccess()) {
                    val replyResult = executeReceive(replyOperation, this)
                    // actualMessageResult keeps its default success here, which matches the check
                    // just passed.
                    return AsyncResult(
                        actualMessage = result.actualMessage,
                        actualReplyMessage = replyResult.actualMessage,
                        actualReplyMessageResult = replyResult.actualMessageResult,
                        operationExchange = operationExchange
                    )
                }

                return result
            }
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while executing the test: " + e.message, executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)

            e.printStackTrace()
            // Every throwable, including those from subclass hooks, is rethrown wrapped in a
            // RuntimeException after logging and a stack trace.
            throw RuntimeException(e)
        }

    }

    /**
     * Exceptions from executeMessage or matching become a failed result instead of propagating, so
     * execute still builds a reply outcome.
     */
    private fun executeReceive(operation: Operation, exchange: OperationExchange): AsyncResult {
        try {
            val message = executeMessage(operation)
            // Whether values are checked in the match follows the config's response value
            // validation setting.
            val result = operation.messagePattern.matchExample(
                message,
                resolver,
                operation.messageExample,
                config.isResponseValueValidationEnabled()
            )
            return AsyncResult(
                actualMessage = message,
                actualMessageResult = result,
                operationExchange = exchange
            )
        } catch (e: Exception) {
            // Uses the exception's message, falling back to one naming the topic when that message
            // is null.
            return AsyncResult(
                actualMessageResult = Result.Failure(
                    e.message ?: "Some error occurred while waiting for a message on topic '${operation.topic}'"
                ),
                operationExchange = exchange
            )
        }
    }
}
