package io.ralraro.kafka.test

import io.ralraro.kafka.mock.KafkaMock

internal fun getMessages(mock: KafkaMock): List<MessageAndMaybeError> {
    val invalidMessagesWithError = mock.invalidMessages.map { MessageAndMaybeError(it) }
    val validMessagesWithNoError = mock.validMessages.map { MessageAndMaybeError(it) }

    // Sorted by offset so callers can take the latest message per topic.
    return (validMessagesWithNoError + invalidMessagesWithError).sortedBy { it.message.offset }
}
