/*
 * Runs one operation exchange against a broker and returns an AsyncResult. Subclasses supply the
 * exchange, message creation and the execute step, and run picks the path. If the primary action,
 * adjusted for executionMode, is RECEIVE, run only receives and matches a message. With no
 * secondary operation it only executes. Otherwise it executes and, on success, receives the reply.
 */
package io.ralraro.async.core.execution

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.amqp.AsyncClient
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig

abstract class OperationExecutor {
    /**
     * Fixed to TEST for every executor; run passes it to forMode and to the log calls.
     */
    val executionMode: ExecutionMode = ExecutionMode.TEST

    abstract val name: String
    abstract val isMock: Boolean

    abstract fun execute(operationExchange: OperationExchange): AsyncResult

    abstract fun createMessage(operation: Operation): MessageValue
    abstract val operationExchange: OperationExchange
    abstract val resolver: Resolver
    abstract val ralraroConfig: RalraroConfig
    abstract val broker: AsyncClient

    fun run(): AsyncResult {
        try {
            val (primaryOperation, secondaryOperation) = operationExchange
            if (primaryOperation.action.forMode(executionMode) == Action.RECEIVE) {
                return receive(primaryOperation, operationExchange)
            } else if (secondaryOperation == null) {
                return execute(operationExchange)
            } else {
                val executionResult = execute(operationExchange)
                // A failed execute step ends the run without waiting for a reply.
                return if (executionResult.actualMessageResult.isSuccess()) {
                    val receiveResult = receive(secondaryOperation, operationExchange)
                    // Merges both steps. actualMessageResult keeps its Success default, which
                    // holds because this branch is reached only when execute succeeded.
                    AsyncResult(
                        actualMessage = executionResult.actualMessage,
                        actualReplyMessage = receiveResult.actualMessage,
                        actualReplyMessageResult = receiveResult.actualMessageResult,
                        operationExchange = operationExchange
                    )
                } else {
                    executionResult
                }
            }
        } catch (throwable: Throwable) {
            // Whatever escapes is logged with its stack trace and rethrown wrapped in
            // RuntimeException: execute failures, and any Throwable that receive does not turn
            // into a Failure.
            consoleLogWithTag("Some error occurred while executing the test: ${throwable.message}", executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
            throwable.printStackTrace()
            throw RuntimeException(throwable)
        }
    }

    /**
     * Builds the actual message with createMessage and matches it against the operation's pattern
     * and example, with response value validation as configured.
     */
    private fun receive(operation: Operation, operationExchange: OperationExchange): AsyncResult {
        try {
            val actualMessage = createMessage(operation)

            val matchResult =
                operation.messagePattern.matchExample(
                    actualMessage,
                    resolver,
                    operation.messageExample,
                    ralraroConfig.isResponseValueValidationEnabled()
                )

            return AsyncResult(actualMessage = actualMessage, actualMessageResult = matchResult, operationExchange = operationExchange)
        } catch (e: Exception) {
            val errorDescription = "Some error occurred while waiting for a message on topic '${operation.topic}'"
            return AsyncResult(
                actualMessage = null,
                actualReplyMessage = null,
                actualMessageResult = Result.Failure(e.message ?: errorDescription),
                operationExchange = operationExchange
            )
        }
    }
}
