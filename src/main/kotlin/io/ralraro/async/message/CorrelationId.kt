/*
 * Holds a message correlation ID read from either an AsyncAPI v2 or v3 model. At construction the
 * location is split into a location type and the text after that type's prefix. checkCompatibility
 * compares this ID with the one from another spec and reports changes or removals as failures
 * under the "correlationIds" breadcrumb.
 */
package io.ralraro.async.message

import com.asyncapi.v2._6_0.model.channel.message.CorrelationId as CorrelationIdV2
import com.asyncapi.v3._0_0.model.channel.message.CorrelationId as CorrelationIdV3
import io.ralraro.async.exchange.Action
import io.ralraro.async.pattern.AsyncApiVersion
import io.ralraro.core.Result

data class CorrelationId(
    val description: String? = null,
    val location: String
) {
    /**
     * trimmedLocation is declared after this because it needs the parsed type's prefix.
     */
    val locationType: CorrelationLocation = CorrelationLocation.parse(location)
    val trimmedLocation: String = location.removePrefix(locationType.prefix)

    companion object Factory {
        // The spec must be the library model for the given version. A mismatch, such as a v2
        // object passed with V3, throws IllegalStateException.
        fun create(spec: Any, version: AsyncApiVersion): CorrelationId {
            return when (version) {
                AsyncApiVersion.V3 -> {
                    val correlationId = spec as? CorrelationIdV3 ?: throw IllegalStateException("Correlation ID object is not a v3 object")
                    CorrelationId(correlationId.description, correlationId.location)
                }
                AsyncApiVersion.V2 -> {
                    val correlationId = spec as? CorrelationIdV2 ?: throw IllegalStateException("Correlation ID object is not a v2 object")
                    CorrelationId(correlationId.description, correlationId.location)
                }
            }
        }
    }

    /**
     * A null other fails only when the action is SEND, and passes for any other action. A
     * different location always fails, and an equal one falls through to Success.
     */
    fun checkCompatibility(other: CorrelationId?, action: Action): Result {
        if (other != null && location != other.location) {
            return Result.Failure("Changing the correlationId from '${location}' to ${other.location} is not backwards compatible")
                .breadCrumb("correlationIds")
        }
        if (other == null && action == Action.SEND) {
            return Result.Failure("Removing the correlationId with location '${location}' from the sent message is not backwards compatible")
                .breadCrumb("correlationIds")
        }
        return Result.Success()
    }
}
