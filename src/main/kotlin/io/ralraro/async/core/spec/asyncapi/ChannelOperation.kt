/*
 * Holds one operation read from an AsyncAPI v2 channel, keeping its message unparsed.
 */
package io.ralraro.async.core.spec.asyncapi

import com.asyncapi.v2._6_0.model.channel.operation.Operation
import io.ralraro.async.core.operation.Action

data class ChannelOperation(
    val name: String,
    val message: Any,
    val action: Action,
    val operationId: String
) {
    override fun toString(): String =
        "Channel(name=$name, message=$message, action=$action, operationId=$operationId)"

    companion object ChannelOperationFactory {
        /**
         * A null operation or message gives null, which the caller drops. A missing operationId
         * becomes an empty string.
         */
        fun create(name: String, action: Action, operation: Operation?) = operation?.let { op ->
            op.getMessage()?.let { message ->
                ChannelOperation(name, message, action, op.getOperationId() ?: "")
            }
        }
    }
}
