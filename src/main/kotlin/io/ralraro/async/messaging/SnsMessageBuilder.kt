/*
 * Fills an SNS PublishRequest for the shared MessageBuilder sequence. The destination is used as
 * the topic ARN, and every header becomes a String-typed attribute holding its toString() text.
 * Each instance holds one PublishRequest builder that all the setters write into. build() and
 * createPublishRequest read from that same builder.
 */
package io.ralraro.async.messaging

import io.ralraro.async.message.MessageValue
import software.amazon.awssdk.services.sns.model.MessageAttributeValue
import software.amazon.awssdk.services.sns.model.PublishRequest

class SnsMessageBuilder : MessageBuilder<PublishRequest, MessageAttributeValue> {
    private val builder = PublishRequest.builder()

    override fun setDestination(destination: String, messageBody: String) {
        builder.topicArn(destination).message(messageBody)
    }

    override fun setMessageAttributes(attributes: Map<String, MessageAttributeValue?>) {
        builder.messageAttributes(attributes)
    }

    override fun toAttributeValue(value: Any): MessageAttributeValue? = buildAttributeValue(value)

    /**
     * Every value, whatever its type, is sent with data type String and its toString() text, so
     * the Int 5 becomes "5". This method never returns null, even though its return type allows
     * it.
     */
    fun buildAttributeValue(value: Any): MessageAttributeValue? = MessageAttributeValue
        .builder()
        .dataType("String")
        .stringValue(value.toString())
        .build()

    override fun setMessageGroupId(groupId: String) {
        builder.messageGroupId(groupId)
    }

    override fun setDeduplicationId(deduplicationId: String) {
        builder.messageDeduplicationId(deduplicationId)
    }

    /**
     * Both build() and buildPublishRequest() return builder.build() for the builder's current
     * state.
     */
    override fun build(): PublishRequest = buildPublishRequest()
    fun buildPublishRequest(): PublishRequest = builder.build()
    fun createPublishRequest(destination: String, message: MessageValue): PublishRequest = createRequest(destination, message)
}
