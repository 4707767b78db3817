package io.ralraro.async.handler.factory

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.dispatch.DeadLetterHandler
import io.ralraro.async.dispatch.ImmediateHandler
import io.ralraro.async.dispatch.MessageHandler
import io.ralraro.async.dispatch.ReceiveHandler
import io.ralraro.async.dispatch.ReplyRetryHandler
import io.ralraro.async.dispatch.RetryHandler
import io.ralraro.async.dispatch.SendAndReceiveHandler
import io.ralraro.async.dispatch.SendWithRetryHandler
import io.ralraro.async.result.TopicSubscriber

internal object OperationHandlerFactory {
    internal fun createOperation(spec: TopicSubscriber, operation: OperationExchange, mode: ExecutionMode): MessageHandler {
        val primaryOperation = operation.operation
        val reply = operation.replyOperation
        val retry = operation.retryOperation
        val dlq = operation.dlqOperation

        // The first matching branch wins, so reordering changes which handler an operation gets.
        // Each `!!` throws NullPointerException if that field is null when its branch is chosen.
        return when {
            ReceiveHandler.matches(operation, mode) -> ReceiveHandler(spec, primaryOperation)
            ImmediateHandler.isImmediate(operation, mode) -> ImmediateHandler(spec)
            SendAndReceiveHandler.matches(operation, mode) -> SendAndReceiveHandler(spec, primaryOperation, reply!!)
            RetryHandler.isRetryOnly(operation, mode) -> RetryHandler(spec, primaryOperation, retry!!)
            SendWithRetryHandler.matches(operation, mode) -> SendWithRetryHandler(spec, primaryOperation, dlq!!)
            ReplyRetryHandler.isRetryWithReply(operation, mode) -> ReplyRetryHandler(spec, primaryOperation, retry!!, reply!!)
            DeadLetterHandler.matches(operation, mode) -> DeadLetterHandler(spec, retry!!, dlq!!)
            else -> {
                // Reached when no handler accepts this combination of operation fields and mode.
                throw IllegalStateException("Unsupported operation '${operation.describe()}'")
            }
        }
    }
}
