/*
 * Holds one direction of an AsyncAPI channel: the channel name, the operation's message, the
 * action and the operation id. The companion factory builds it from a possibly null Operation.
 */
package io.ralraro.async.asyncapi

import com.asyncapi.v2._6_0.model.channel.operation.Operation
import io.ralraro.async.exchange.Action

data class Channel(
    val channelName: String,
    val message: Any,
    val action: Action,
    val operationId: String,
) {
    override fun toString(): String =
        "Channel(name=$channelName, message=$message, action=$action, operationId=$operationId)"

    companion object {
        fun create(
            name: String,
            action: Action,
            operation: Operation?,
        ): Channel? {
            // A missing operation, or one without a message, yields null, so that direction is
            // skipped.
            val message = operation?.message ?: return null
            // A missing operationId becomes an empty string, so operationId is never null.
            return Channel(
                channelName = name,
                message = message,
                action = action,
                operationId = operation.operationId.orEmpty(),
            )
        }
    }
}
