/*
 * Compares received messages against the expectations and turns each mismatch into a readable
 * error. result() first rejects a run that has neither expectations nor counted messages. It then
 * checks each expectation's per-topic count and, when the count agrees, how many valid messages
 * carry the required headers. Last, it looks at counted topics that no expectation names. Both
 * checks add to one shared error list, and an empty list means success. The message builders look
 * up invalid messages per topic to explain why counts differ.
 */
package io.ralraro.kafka.mock

import io.ralraro.kafka.mock.model.Expectation
import io.ralraro.kafka.mock.model.VerificationResult

/**
 * topicMessageCounts is compared directly with expected counts as the valid-message count per
 * topic; invalidMessages only feed the wording of errors and never count toward an expectation.
 */
class Verifier(
    private val expectations: List<Expectation>,
    private val validMessages: List<KafkaMessage>,
    private val topicMessageCounts: Map<String, Int>,
    private val invalidMessages: List<KafkaMessageError>,
    private val topicsInSpecs: List<String>,
    private val failIfMessagesFoundOnUnknownTopics: Boolean = true
) {
    /**
     * Filled by both checks in the order they run; result() returns its contents as the failure
     * list.
     */
    private val errors = mutableListOf<String>()

    fun result(): VerificationResult {
        // Invalid messages alone do not prevent this early return, since only expectations and
        // topicMessageCounts are consulted.
        if (noExpectationsSetAndNoMessagesReceived()) {
            return VerificationResult(false, listOf("Verification error: No expectations were set for verification."))
        }

        // Expectation checks run first, so their errors come before those about unexpected topics.
        checkIfExpectationsWereMet()
        checkForMessagesReceivedOnKnownTopicsWithNoExpectationsSetOrUnknownTopics()

        return if (errors.isEmpty())
            VerificationResult(true)
        else
            VerificationResult(false, errors)
    }

    private fun noExpectationsSetAndNoMessagesReceived(): Boolean =
        expectations.isEmpty() && topicMessageCounts.isEmpty()

    private fun checkIfExpectationsWereMet() {
        expectations.forEach { expectation ->
            val expectedCount = expectation.count
            // A topic with no entry counts as zero; for example, expecting 2 on a silent topic
            // with no invalid messages gives "Expected 2 messages on topic: t, but did not receive
            // any message".
            val actualCount = topicMessageCounts[expectation.topic] ?: 0
            val countMatch = (expectedCount == actualCount)
            if (!countMatch) {
                errors.add(buildErrorMessageForExpectationMismatch(expectedCount, actualCount, expectation.topic))
            }
            // Headers are checked only when the count already matches, so a topic with the wrong
            // count gets one error, not two.
            if (countMatch && expectation.headers.isNotEmpty()) {
                val actualCountWithHeaders = validMessages.count { message ->
                    message.topic == expectation.topic && containsHeaders(message, expectation.headers)
                }
                // For example, 3 expected and 3 counted, but only 1 of them carrying the headers,
                // gives an error saying 2 messages lack them.
                if (expectedCount != actualCountWithHeaders) {
                    errors.add(
                        buildErrorMessageForHeadersMismatch(
                            expectedCount,
                            actualCountWithHeaders,
                            expectation.topic,
                            expectation.headers
                        )
                    )
                }
            }
        }
    }

    private fun checkForMessagesReceivedOnKnownTopicsWithNoExpectationsSetOrUnknownTopics() {
        topicMessageCounts.forEach { (topicName, messageCount) ->
            if (expectations.none { it.topic == topicName }) {
                // A topic known from the specifications but not expected is treated as an
                // expectation of zero messages.
                if (this.topicsInSpecs.contains(topicName)) {
                    errors.add(buildErrorMessageForExpectationMismatch(0, messageCount, topicName))
                } else if (failIfMessagesFoundOnUnknownTopics) {
                    val actualCountMessageString = withPluralSuffix(messageCount)
                    errors.add("Received $actualCountMessageString on topic: $topicName which is not present in any specification")
                }
            }
        }
    }


    private fun buildErrorMessageForExpectationMismatch(
        expectedCount: Int,
        validMessagesCount: Int,
        topic: String
    ): String {
        // The invalid count picks the wording: none gives a plain count mismatch, some alongside
        // valid ones reports both counts, and only invalid ones lists just those. For example,
        // expected 2, valid 1 and invalid 3 takes the middle branch.
        val invalidMessagesCount = invalidMessagesReceivedOnTopic(topic)

        return if (invalidMessagesCount == 0)
            messageCountMismatchError(expectedCount, validMessagesCount, topic)
        else if (validMessagesCount > 0)
            validAndInvalidMessagesReceivedError(expectedCount, validMessagesCount, invalidMessagesCount, topic)
        else allInvalidMessagesReceivedError(expectedCount, topic)
    }

    private fun buildErrorMessageForHeadersMismatch(
        expectedCount: Int,
        actualCountWithHeaders: Int,
        topic: String,
        headers: Map<String, String>
    ): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        val headersString = headers.map { "'${it.key}' set as '${it.value}'" }.joinToString()

        // Zero matching messages gets its own wording, because every received message lacks the
        // headers.
        if (actualCountWithHeaders == 0) {
            return "Expected $expectedCountMessageString on topic: $topic with headers: ${headersString}, " +
                    "but received $expectedCountMessageString with valid payload schema without the expected headers"
        }
        // For example, 3 expected with 1 carrying the headers gives "2 messages".
        val mismatchCountMessageString = withPluralSuffix(expectedCount - actualCountWithHeaders)
        return "Expected $expectedCountMessageString on topic: $topic with headers: ${headersString}, " +
                "but received $expectedCountMessageString with valid payload schema, " +
                "with $mismatchCountMessageString without the expected headers"
    }

    /**
     * Zero and negative counts both read as "no messages"; 1 gives "1 message" and 3 gives "3
     * messages".
     */
    private fun withPluralSuffix(count: Int) = when {
        count <= 0 -> "no messages"
        count == 1 -> "$count message"
        else -> "$count messages"
    }

    private fun invalidMessagesReceivedOnTopic(topic: String): Int {
        // Matches on the wrapped message's topic and counts every invalid message received there.
        return invalidMessages.count { it.kafkaMessage.topic == topic }
    }

    private fun messageCountMismatchError(
        expectedCount: Int,
        validMessagesCount: Int,
        topic: String
    ): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        val actualCountMessageString = actualCountMessageStringForMessageCountMismatch(validMessagesCount)
        return "Expected $expectedCountMessageString on topic: $topic, but $actualCountMessageString"
    }

    private fun validAndInvalidMessagesReceivedError(
        expectedCount: Int, validMessagesCount: Int, invalidMessagesCount: Int, topic: String
    ): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        val validCountMessageString = withPluralSuffix(validMessagesCount)
        val invalidCountMessageString = withPluralSuffix(invalidMessagesCount)
        // Each invalid message's error text goes on its own line after the summary.
        val errors = invalidMessages.filter {
            it.kafkaMessage.topic == topic
        }.map {
            it.errorMessage
        }
        return "Expected $expectedCountMessageString on topic: $topic, " +
                "but received $validCountMessageString with valid schema and " +
                "$invalidCountMessageString with invalid schema.\n" +
                "Errors:\n${errors.joinToString("\n")}"
    }

    private fun allInvalidMessagesReceivedError(
        expectedCount: Int, topic: String
    ): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        val errors = invalidMessages.filter {
            it.kafkaMessage.topic == topic
        }.map {
            it.errorMessage
        }
        // Counting the filtered list gives the same number the caller already computed for this
        // topic.
        val invalidCountMessageString = withPluralSuffix(errors.size)
        return "Expected $expectedCountMessageString on topic: $topic, but " +
                "received $invalidCountMessageString " +
                "with invalid schema.\n" + "Errors:\n${errors.joinToString("\n")}"
    }

    /**
     * Unlike withPluralSuffix, zero or less becomes a full clause so it reads correctly after
     * "but".
     */
    private fun actualCountMessageStringForMessageCountMismatch(count: Int): String {
        return when {
            count <= 0 -> {
                "did not receive any message"
            }
            count == 1 -> {
                "received $count message"
            }
            else -> {
                "received $count messages"
            }
        }
    }
}
