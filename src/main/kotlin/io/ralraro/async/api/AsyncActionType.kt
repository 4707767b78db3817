package io.ralraro.async.api

import io.ralraro.async.ExecutionMode
import io.ralraro.async.exchange.Action

/**
 * Represents the action type for operations.
 * Allows APIs to accept case-insensitive values via `from()` methods.
 */
enum class AsyncActionType(val value: String) {
    SEND("send"),
    RECEIVE("receive");

    /**
     * Returns the reverse action type.
     * SEND ↔ RECEIVE
     */
    fun reverse(): AsyncActionType {
        return when (this) {
            SEND -> RECEIVE
            RECEIVE -> SEND
        }
    }

    companion object {
        /**
         * Creates ActionType from string value (case-insensitive).
         * @param value The action value ("send" or "receive")
         * @return The corresponding ActionType
         * @throws Exception if the value is invalid
         */
        fun from(value: String): AsyncActionType {
            // Input is lowercased first, so "SEND" and "Send" are accepted; any other value,
            // including an empty string, throws.
            return when (value.lowercase()) {
                "send" -> SEND
                "receive" -> RECEIVE
                else -> throw Exception("Invalid action: $value. It has to be either 'send' or 'receive'.")
            }
        }

        /**
         * Creates ActionType from internal Action enum and execution mode.
         * The action is first resolved for the given execution mode.
         */
        fun from(value: Action, executionMode: ExecutionMode): AsyncActionType {
            // The action is resolved for the mode before mapping, so one Action can yield SEND in
            // one mode and RECEIVE in another.
            return when (value.forExecutionMode(executionMode)) {
                Action.SEND -> SEND
                Action.RECEIVE -> RECEIVE
            }
        }
    }
}
