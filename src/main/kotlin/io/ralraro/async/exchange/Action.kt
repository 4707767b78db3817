/*
 * Names the two sides of a message exchange and picks which side to play by keeping the action or
 * flipping it to the opposite.
 */
package io.ralraro.async.exchange

import io.ralraro.async.ExecutionMode
import io.ralraro.core.pattern.ContractException

enum class Action(private val label: String) {
    SEND("send"),

    RECEIVE("receive");

    override fun toString(): String {
        return label
    }

    // In mock mode the action stays as specified; in any other mode the opposite side is played.
    fun forExecutionMode(mode: ExecutionMode): Action = when (mode) {
        ExecutionMode.MOCK -> same()
        else -> opposite()
    }

    /**
     * Only the exact name "ContractTest" keeps this action; any other name flips it, so SEND with
     * "Mock" gives RECEIVE.
     */
    fun forOperationName(name: String): Action = if(name == "ContractTest") this else opposite()

    companion object {
        // Matches the constant names, not the lower-case labels toString returns, so "send"
        // throws.
        fun fromName(name: String): Action {
            return when (name) {
                "SEND" -> SEND
                "RECEIVE" -> RECEIVE
                else -> throw ContractException("Invalid action: $name. It has to be either 'SEND' or 'RECEIVE'.")
            }
        }
    }

    private fun opposite(): Action = if (this == SEND) RECEIVE else SEND
    private fun same(): Action = this
}
