/*
 * Describes one operation on a channel, with accessors that reach into its message pattern and
 * correlation id. Both resolve methods generate a message from the pattern through the resolver.
 * checkReplyCompatibility treats this operation as the earlier reply and the exchange's reply
 * operation as the new one.
 */
package io.ralraro.async.exchange

import io.ralraro.async.contract.Channel
import io.ralraro.async.example.ExternalisedExamplePayload
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.MessageValue
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.Value

data class Operation(val name: String, val action: Action, val channel: Channel, val messagePattern: MessagePattern, val messageExample: NamedMessageExample? = null, val operationId: String = "") {
    val channelAddress = channel.address
    fun resolveMessage(resolver: Resolver, contextValue: Value? = null): ExternalisedExamplePayloadWithMessageValue {
        // Passes null as the example, unlike resolveMessageValue, which passes messageExample.
        val messageValue = messagePattern.generateMessage(resolver, channel.address, null, contextValue)
        // Keeps the payload as a string literal together with the channel address and headers.
        val externalisedExamplePayload = ExternalisedExamplePayload(channel.address, messageValue.payload.toStringLiteral(), messageValue.headers)
        return ExternalisedExamplePayloadWithMessageValue(externalisedExamplePayload, messageValue)
    }

    fun resolveMessageValue(resolver: Resolver, contextValue: Value? = null): MessageValue {
        return messagePattern.generateMessage(resolver, channelAddress, messageExample, contextValue)
    }

    /**
     * Null when the channel has no servers; only the first server is looked at.
     */
    fun firstServerProtocol() = channel.servers.firstOrNull()?.protocol
    fun messagePatternName() = messagePattern.name
    fun messageExamples() = messagePattern.examples
    fun payloadPattern() = messagePattern.payloadPattern
    fun headersPattern() = messagePattern.headersPattern
    /**
     * Both correlation accessors give null when the pattern has no correlation id pattern or no
     * id.
     */
    fun correlationIdPointer() = messagePattern.correlationIdPattern?.correlationId?.trimmedLocation
    fun correlationIdLocation() = messagePattern.correlationIdPattern?.correlationId?.locationType
    fun findMessageExample(exampleName: String): NamedMessageExample? {
        return messagePattern.findExample(exampleName)
    }

    /**
     * Only one branch runs, so a missing reply or a changed address yields a single failure and
     * skips message matching; for example, address orders.reply against orders.v2.reply gives one
     * failure at operations.<reply name>.reply.channel.<channel name>.address.
     */
    fun checkReplyCompatibility(exchange: OperationExchange, resolver: Resolver, newResolver: Resolver): List<Result> {
        val results = mutableListOf<Result>()

        val reply = exchange.replyOperation
        if(reply == null) {
            results.add(Result.Failure("Removing the reply operation '${this.channelAddress}' is not backwards compatible", breadCrumb = "operations.${this.name}.reply.${this.channelAddress}"))
        }
        else if(this.channelAddress != reply.channelAddress) {
            results.add(Result.Failure("Changing the reply topic address from '${this.channelAddress}' to '${reply.channelAddress}' is not backwards compatible", breadCrumb = "operations.${reply.name}.reply.channel.${reply.channel.name}.address"))
        }
        else {
            // Passes both resolvers and this operation's action on to the pattern match.
            results.addAll(this.messagePattern.matchAgainstMessage(reply.messagePattern, path = "operations.${reply.name}.reply.messages", resolver, newResolver, action))
        }

        // Returns a copy, so callers cannot change the working list.
        return results.toList()
    }
}
