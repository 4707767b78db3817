/*
 * Defines the two directions an operation can take. It flips them unless the execution mode is
 * mock, and parses their upper-case names, throwing ContractException for any other input.
 */
package io.ralraro.async.core.operation

import io.ralraro.async.core.ExecutionMode
import io.ralraro.core.pattern.ContractException

enum class Action(private val label: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String = label

    /**
     * SEND yields "SUBSCRIBE" and RECEIVE yields "PUBLISH".
     */
    fun verb(): String = if (this == SEND) "SUBSCRIBE" else "PUBLISH"

    // In mock mode the action stays as written; otherwise it is seen from the other side.
    fun forMode(mode: ExecutionMode): Action =
        if (mode == ExecutionMode.MOCK) this else opposite()

    private fun opposite(): Action =
        if (this == SEND) RECEIVE else SEND

    companion object {
        /**
         * Matching is exact and case-sensitive, so the lower-case labels that toString returns,
         * such as "send", are rejected.
         */
        fun parseName(name: String): Action {
            return when(name) {
                "SEND" -> SEND
                "RECEIVE" -> RECEIVE
                else -> throw ContractException("Invalid action: $name. It has to be either 'SEND' or 'RECEIVE'.")
            }
        }
    }
}
