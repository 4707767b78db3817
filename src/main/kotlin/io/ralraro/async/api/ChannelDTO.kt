/*
 * Pairs a channel with its action; operation() uses the channel address when operationId is null
 * or blank.
 */
package io.ralraro.async.api

data class ChannelDTO(
    val channelAddress: String,
    val operationId: String?,
    val action: AsyncActionType,
) {
    fun operation(): String {
        return if (!operationId.isNullOrBlank()) operationId else channelAddress
    }
}
