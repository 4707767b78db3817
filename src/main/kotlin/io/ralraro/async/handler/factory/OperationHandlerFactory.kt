/*
 * Selects the MessageHandler for an operation exchange. createOperation reads the exchange's
 * primary, reply, retry and dead-letter operations. It asks each handler type's predicate, in a
 * fixed order, whether it accepts the exchange and execution mode. It then builds the first
 * accepting handler with the subscriber and only the operations that handler takes. No state is
 * kept between calls.
 */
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
    /**
     * Constructors take different subsets: ImmediateHandler gets only the subscriber,
     * DeadLetterHandler gets retry and dlq without the primary operation, and ReplyRetryHandler
     * gets both retry and reply.
     */
    internal fun createOperation(subscriber: TopicSubscriber, exchange: OperationExchange, mode: ExecutionMode): MessageHandler {
        val primaryOperation = exchange.operation
        // All four fields are read for every exchange, even when the chosen branch ignores them.
        val reply = exchange.replyOperation
        val retry = exchange.retryOperation
        val dlq = exchange.dlqOperation

        // The first matching branch wins, so reordering changes which handler an operation gets.
        // Each `!!` throws NullPointerException if that field is null when its branch is chosen.
        return when {
            ReceiveHandler.matches(exchange, mode) -> ReceiveHandler(subscriber, primaryOperation)
            ImmediateHandler.isImmediate(exchange, mode) -> ImmediateHandler(subscriber)
            SendAndReceiveHandler.matches(exchange, mode) -> SendAndReceiveHandler(subscriber, primaryOperation, reply!!)
            RetryHandler.isRetryOnly(exchange, mode) -> RetryHandler(subscriber, primaryOperation, retry!!)
            SendWithRetryHandler.matches(exchange, mode) -> SendWithRetryHandler(subscriber, primaryOperation, dlq!!)
            ReplyRetryHandler.isRetryWithReply(exchange, mode) -> ReplyRetryHandler(subscriber, primaryOperation, retry!!, reply!!)
            DeadLetterHandler.matches(exchange, mode) -> DeadLetterHandler(subscriber, retry!!, dlq!!)
            else -> {
                // Reached when no handler accepts this combination of operation fields and mode.
                throw IllegalStateException("Unsupported operation '${exchange.describe()}'")
            }
        }
    }
}
