/*
 * Names the two directions of an operation and maps each one to a protocol verb and to the
 * direction used in a given execution mode.
 */
package io.ralraro.async.core.execution.operation

import io.ralraro.async.core.ExecutionMode
import io.ralraro.core.pattern.ContractException

enum class Action(private val value: String) {
    SEND ("send"),
    RECEIVE ("receive");

    override fun toString(): String {
        return value
    }

    companion object {
        /**
         * Exact, case-sensitive match: only "SEND" or "RECEIVE" are accepted. Any other text,
         * lowercase "send" included, throws ContractException.
         */
        fun create(value: String): Action {
            return when (value) {
                "SEND" -> SEND
                "RECEIVE" -> RECEIVE
                else -> throw ContractException("Invalid action: $value. It has to be either 'SEND' or 'RECEIVE'.")
            }
        }
    }

    fun getVerb(): String = when (this) {
        SEND -> "SUBSCRIBE"
        else -> "PUBLISH"
    }

    /**
     * MOCK keeps the action and any other mode flips it, so RECEIVE in TEST yields SEND.
     */
    fun forMode(mode: ExecutionMode): Action {
        return when (mode) {
            ExecutionMode.MOCK -> this.same
            else -> this.opposite
        }
    }

    private val opposite: Action
        get() {
            return when (this) {
                SEND -> RECEIVE
                else -> SEND
            }
        }

    private val same: Action
        get() {
            return when (this) {
                SEND -> SEND
                else -> RECEIVE
            }
        }
}
