/*
 * Pairs one async message with its core Result and protocol. Success and report text are delegated
 * to the Result, and a MessagePattern can be attached as the message schema.
 */
package io.ralraro.async.result

import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.MessageValue
import io.ralraro.core.Result

data class MessageResult(
    val message: MessageValue?,
    val result: Result,
    val protocol: AsyncProtocol,
) {
    companion object {
        /**
         * When a pattern is given, the message gets that schema before wrapping. A null message
         * stays null either way.
         */
        fun create(message: MessageValue?, result: Result, protocol: AsyncProtocol, pattern: MessagePattern? = null): MessageResult {
            val msg = if (pattern == null) message else message?.withSchema(pattern)
            return MessageResult(msg, result, protocol)
        }
    }

    fun isSuccess(): Boolean = result.isSuccess()

    fun readReportString(): String = result.reportString()

    fun withDestination(pattern: MessagePattern): MessageResult {
        return copy(message = message?.withSchema(pattern))
    }
}
