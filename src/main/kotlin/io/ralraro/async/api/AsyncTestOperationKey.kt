/*
 * Keys an operation by name, channel and actions; normalized() lowercases actions, so
 * {"Send","send"} collapses to {"send"}.
 */
package io.ralraro.async.api

import java.util.Locale

data class AsyncTestOperationKey(
    val operation: String,
    val channel: String,
    val actions: Set<String>
) {
    fun normalized(): AsyncTestOperationKey {
        return copy(actions = actions.map { it.lowercase(Locale.ROOT) }.toSet())
    }
}
