/*
 * Fills an SQS SendMessageRequest for the shared MessageBuilder sequence, using the destination as
 * the queue URL. Attribute encoding is delegated to SqsAttributeConverter, so non-String headers
 * go out as JSON text rather than as toString() output. Each instance writes into one
 * SendMessageRequest builder.
 */
package io.ralraro.async.messaging

import io.ralraro.async.message.MessageValue
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue
import software.amazon.awssdk.services.sqs.model.SendMessageRequest

class SqsMessageBuilder : MessageBuilder<SendMessageRequest, MessageAttributeValue> {
    private val builder = SendMessageRequest.builder()

    override fun setDestination(destination: String, messageBody: String) {
        builder.queueUrl(destination).messageBody(messageBody)
    }

    override fun setMessageAttributes(attributes: Map<String, MessageAttributeValue?>) {
        builder.messageAttributes(attributes)
    }

    override fun toAttributeValue(value: Any): MessageAttributeValue? = buildAttributeValue(value)
    /**
     * Always returns a non-null value. For example, the Boolean true is serialized as the text
     * true, and a Map with a=1 becomes {"a":1}.
     */
    fun buildAttributeValue(value: Any): MessageAttributeValue = SqsAttributeConverter.toMessageAttributeValue(value)

    override fun setMessageGroupId(groupId: String) {
        builder.messageGroupId(groupId)
    }

    override fun setDeduplicationId(deduplicationId: String) {
        builder.messageDeduplicationId(deduplicationId)
    }

    /**
     * Both build() and buildSendMessageRequest() return builder.build() for the builder's current
     * state.
     */
    override fun build(): SendMessageRequest = buildSendMessageRequest()
    fun buildSendMessageRequest(): SendMessageRequest = builder.build()
    /**
     * Runs the shared createRequest sequence and returns the SendMessageRequest.
     */
    fun createSendRequest(destination: String, message: MessageValue): SendMessageRequest = createRequest(destination, message)
}
