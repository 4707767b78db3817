/*
 * Runs one contract test for an operation exchange. Subclasses supply how an operation is run and
 * how a message is fetched. execute picks the flow, and waitForMessage checks each fetched message
 * against its operation's pattern and example. Each returned AsyncResult holds the request-side
 * message first and the reply second.
 */
package io.ralraro.async.core.impl.execution

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig

abstract class AsyncTestExecutor {
    val executionMode: ExecutionMode = ExecutionMode.TEST
    abstract val name: String
    abstract val isReplyExpected: Boolean
    abstract val operationExchange: OperationExchange
    abstract val resolver: Resolver
    abstract val ralraroConfig: RalraroConfig
    abstract val contractSpec: AsyncSpec

    abstract fun runOperation(operationExchange: OperationExchange): AsyncResult
    abstract fun fetchMessage(operation: Operation): MessageValue

    fun execute(): AsyncResult {
        return try {
            val (requestOperation, replyOperation) = operationExchange
            // A request whose action is RECEIVE in TEST mode is only awaited and checked;
            // runOperation is not called and the reply operation is ignored.
            if (requestOperation.action.forMode(executionMode) == Action.RECEIVE) {
                waitForMessage(requestOperation, operationExchange)
            } else when (replyOperation) {
                null -> {
                    runOperation(operationExchange)
                }
                else -> {
                    val result = runOperation(operationExchange)
                    // The reply is awaited only after the request side succeeded; a failed request
                    // result is returned unchanged.
                    when {
                        result.actualMessageResult.isSuccess() -> {
                            val replyResult = waitForMessage(replyOperation, operationExchange)
                            // The reply's fetched message and match result move into the reply
                            // slots, and the request result is set to success.
                            AsyncResult(result.actualMessage, replyResult.actualMessage, Result.Success(), replyResult.actualMessageResult, operationExchange)
                        }
                        else -> result
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable reaching here is logged and its stack trace printed, then rethrown
            // wrapped in RuntimeException, so the caller gets no AsyncResult.
            consoleLogWithTag("Some error occurred while executing the test: ${e.message}", executionMode)
            consoleLogWithTag("Ensure that kafka broker is running on the specified broker server urls.", executionMode)
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }

    /**
     * The match result goes into the request slot whether the operation is a request or a reply,
     * and the reply slot is left empty.
     */
    private fun waitForMessage(operation: Operation, operationExchange: OperationExchange): AsyncResult {
        return try {
            val actualMessage = fetchMessage(operation)
            val matchResult = operation.messagePattern.matchExample(
                actualMessage,
                this.resolver, operation.messageExample,
                this.ralraroConfig.isResponseValueValidationEnabled()
            )
            AsyncResult(
                actualMessage = actualMessage,
                actualReplyMessage = null,
                actualMessageResult = matchResult,
                actualReplyMessageResult = Result.Success(),
                operationExchange = operationExchange
            )
        } catch (exception: Exception) {
            // A failing fetch or match becomes a Failure instead of an exception, using the
            // exception message or, when that is null, a text naming the operation's topic.
            AsyncResult(
                actualMessage = null,
                actualReplyMessage = null,
                actualMessageResult = Result.Failure(exception.message ?: "Some error occurred while waiting for a message on topic '${operation.topic}'"),
                actualReplyMessageResult = Result.Success(),
                operationExchange = operationExchange
            )
        }
    }
}
