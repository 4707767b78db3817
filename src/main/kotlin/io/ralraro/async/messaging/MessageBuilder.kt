/*
 * Turns a MessageValue into a provider-specific send request through a fixed sequence.
 * createRequest sets the destination and the UTF-8 body, then the converted header attributes,
 * then the FIFO group and deduplication ids, and finally calls build(). Implementations hold a
 * mutable builder, so each setter writes into the request that build() returns.
 */
package io.ralraro.async.messaging

import io.ralraro.async.message.MessageValue

interface MessageBuilder<Request, AttributeValue : Any> {
    fun setDestination(destination: String, messageBody: String)
    fun setMessageAttributes(attributes: Map<String, AttributeValue?>)
    fun toAttributeValue(value: Any): AttributeValue?
    fun setMessageGroupId(groupId: String)
    fun setDeduplicationId(deduplicationId: String)
    fun build(): Request

    fun createRequest(destination: String, message: MessageValue): Request {
        setDestination(destination, String(message.payloadAsBytes(), Charsets.UTF_8))
        convertAttributes(message.headers)
        applyFifoSettings(destination, message.headers)
        return build()
    }

    private fun convertAttributes(attributes: Map<String, Any>) {
        // With no headers, the attributes are set empty, so none are left from an earlier request.
        if (attributes.isEmpty()) return setMessageAttributes(emptyMap())
        // LinkedHashMap keeps the headers' iteration order. A null from toAttributeValue is stored
        // as a null entry and is not dropped.
        val converted = LinkedHashMap<String, AttributeValue?>(attributes.size)
        for ((key, value) in attributes) {
            converted[key] = toAttributeValue(value)
        }
        setMessageAttributes(converted)
    }

    private fun applyFifoSettings(destination: String, attributes: Map<String, Any>) {
        // Any destination containing ".fifo" anywhere counts as FIFO. A messageGroupId header of
        // 42 becomes the group "42", and with no such header the group is "default-group". The
        // deduplication id is set only when its header is present.
        if (!destination.contains(".fifo")) return
        setMessageGroupId(attributes["messageGroupId"]?.toString() ?: "default-group")
        attributes["messageDeduplicationId"]?.toString()?.let { setDeduplicationId(it) }
    }
}
