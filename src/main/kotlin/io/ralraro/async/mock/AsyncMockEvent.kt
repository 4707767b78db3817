/*
 * Turns one message the mock handled into a reportable event: either a success tied to the
 * operation exchange that matched it, or a failure tied only to the raw topic and the thrown
 * error. Both factories wrap the request, and any reply, together with headers parsed from that
 * message. Both read timestamps from the message's report metadata. A readable event name is
 * derived from the matched operation.
 */
package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.api.AsyncActionType
import io.ralraro.async.api.ChannelDTO
import io.ralraro.async.api.MessageValueDTO
import io.ralraro.async.message.MessageValue
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.support.exceptions.MismatchException
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.reporter.model.TestResult

/**
 * One record of a message the mock received, with any reply it sent, for reporting to listeners.
 */
data class AsyncMockEvent (
    val name: String,
    val channelDto: ChannelDTO,
    val result: Result,
    val details: String,
    val request: MessageValueDTO,
    val requestTime: Long,
    val response: MessageValueDTO?,
    val responseTime: Long?,
    val stubResult: TestResult
) {
    companion object {
        /**
         * Builds a successful event for a message that matched. Response and responseTime are null
         * when no reply was sent.
         */
        fun from(
            receivedMessage: MessageValue,
            sentMessage: MessageValue?,
            operationExchange: OperationExchange,
            resolver: Resolver
        ): AsyncMockEvent {
            // The action is turned into an AsyncActionType through its string form. A timestamp
            // falls back to the current time when the TIMESTAMP key is absent. A stored value
            // whose string is not a whole number makes toLong throw NumberFormatException, so no
            // event is built.
            return AsyncMockEvent(
                name = describeMatch(operationExchange),
                channelDto = ChannelDTO(operationExchange.operation.channelAddress, operationExchange.operation.operationId, AsyncActionType.from(operationExchange.operation.action.toString())),
                result = Result.Success(),
                details = operationExchange.describe(),
                request = MessageValueDTO(receivedMessage, receivedMessage.parseHeaders(operationExchange.operation.headersPattern(), resolver)),
                requestTime = receivedMessage.metadataForReport.getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong(),
                response = sentMessage?.let {MessageValueDTO(it, sentMessage.parseHeaders(operationExchange.operation.headersPattern(), resolver))},
                responseTime = sentMessage?.let {sentMessage.metadataForReport.getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong()},
                stubResult = TestResult.Success
            )
        }

        /**
         * Builds a failed event when no operation matched, so the channel is the raw topic and the
         * operation id is null.
         */
        fun fromException(receivedMessage: MessageValue, exception: Throwable): AsyncMockEvent {
            // No operation matched, so headers are parsed against an empty JSONObjectPattern with
            // a default Resolver. Details list one mismatch error per line for a
            // MismatchException. Any other error repeats the cause message that is already in
            // result.
            return AsyncMockEvent(
                name = "Invalid Message",
                channelDto = ChannelDTO(receivedMessage.topic, null, AsyncActionType.RECEIVE),
                result = Result.Failure(exceptionCauseMessage(exception)),
                details = if(exception is MismatchException) exception.mismatchErrors.joinToString("\n") else exceptionCauseMessage(exception),
                request = MessageValueDTO(receivedMessage, receivedMessage.parseHeaders(JSONObjectPattern(), Resolver())),
                requestTime = receivedMessage.metadataForReport.getOrDefault("TIMESTAMP", System.currentTimeMillis()).toString().toLong(),
                response = null,
                responseTime = null,
                stubResult = TestResult.Failed
            )
        }

        /**
         * Label priority: a non-blank example name, then a non-blank operation id, then the
         * channel and action.
         */
        private fun describeMatch(operationExchange: OperationExchange): String {
            val primaryOperation = operationExchange.operation
            // The reply operation is only used to extend the channel-based label.
            val secondaryOperation = operationExchange.replyOperation

            // The comparison with true treats a missing example and a missing example name alike,
            // so both fall through to the operation id.
            if (primaryOperation.messageExample?.name?.isNotBlank() == true) {
                return "Message Matched example " + primaryOperation.messageExample?.name
            }

            // An operation id that is empty or only whitespace falls through to the channel-based
            // label.
            if (primaryOperation.operationId.isNotBlank()) {
                return "Message Matched operation " + primaryOperation.operationId
            }

            // For example, channel "orders" with no reply operation gives "Message Matched
            // Contract [orders] " followed by the action rendered for MOCK mode.
            return buildString {
                append(
                    "Message Matched Contract [${primaryOperation.channelAddress}] ${
                        primaryOperation.action.forExecutionMode(ExecutionMode.MOCK)
                    }"
                )
                // With a reply operation on channel "acks", the label gains " -> [acks] " followed
                // by that reply action, also rendered for MOCK mode.
                if (secondaryOperation != null) {
                    append(" -> [${secondaryOperation.channelAddress}] ${secondaryOperation.action.forExecutionMode(ExecutionMode.MOCK)}")
                }
            }
        }
    }
}
