/*
 * Compares expected per-topic message counts against received counts and turns each mismatch into
 * a readable error inside a VerificationResult. result() is the entry point: it rejects the case
 * with neither expectations nor received counts, and otherwise runs checkIfExpectationsWereMet,
 * which fills the errors list. Success is reported only when that list stays empty. Invalid
 * messages never decide whether a topic passes; they only choose the wording of a mismatch
 * message.
 */
package io.ralraro.async.executor

import io.ralraro.async.models.KafkaMessageError
import io.ralraro.async.models.VerificationResult

class Verifier(
    private val expectations: Map<String, Int>,
    private val topicMessageCounts: Map<String, Int>,
    private val invalidMessages: List<KafkaMessageError>
) {
    /**
     * Filled only by checkIfExpectationsWereMet; result() reads it straight after that call.
     */
    private val errors: MutableList<String> = mutableListOf()

    fun result(): VerificationResult {
        return when {
            // If expectations are empty but some counts were received, this branch is skipped and
            // the result is a pass, because there is nothing to compare.
            noExpectationsSetAndNoMessagesReceived() -> VerificationResult(
                false,
                listOf("Verification error: No expectations were set for verification.")
            )

            else -> {
                checkIfExpectationsWereMet()
                when {
                    errors.isEmpty() -> VerificationResult(true)
                    else -> VerificationResult(false, errors)
                }
            }
        }
    }

    private fun noExpectationsSetAndNoMessagesReceived() = expectations.isEmpty() && topicMessageCounts.isEmpty()

    private fun checkIfExpectationsWereMet() {
        // Only topics named in expectations are checked, so messages on topics with no expectation
        // never produce an error.
        expectations.forEach { (topic, expectedCount) ->
            val actualCount = topicMessageCounts[topic] ?: 0
            if (expectedCount != actualCount) {
                errors.add(buildErrorMessageForExpectationMismatch(expectedCount, actualCount, topic))
            }
        }
    }

    private fun buildErrorMessageForExpectationMismatch(
        expectedCount: Int,
        validMessagesCount: Int,
        topic: String
    ): String {
        // The three branches below depend on this count. With 0 invalid messages the plain
        // mismatch text is used. With some valid and some invalid messages both counts are
        // reported. With only invalid messages just the invalid count is shown.
        val invalidMessagesCount = invalidMessagesReceivedOnTopic(topic)
        return when {
            invalidMessagesCount == 0 -> messageCountMismatchError(expectedCount, validMessagesCount, topic)

            validMessagesCount > 0 -> validAndInvalidMessagesReceivedError(
                expectedCount,
                validMessagesCount,
                invalidMessagesCount,
                topic
            )

            else -> allInvalidMessagesReceivedError(expectedCount, topic)
        }
    }

    /**
     * Zero or a negative count reads as "no messages", 1 as "1 message", and 3 as "3 messages".
     */
    private fun withPluralSuffix(count: Int) = if (count <= 0) "no messages" else if (count == 1) "$count message" else "$count messages"

    /**
     * Counts invalid messages whose topic matches exactly; each error with the same topic adds
     * one.
     */
    private fun invalidMessagesReceivedOnTopic(topic: String): Int = invalidMessages.count { it.kafkaMessage.topic == topic }

    private fun messageCountMismatchError(expectedCount: Int, validMessagesCount: Int, topic: String): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        val actualCountMessageString = withPluralSuffix(validMessagesCount)
        val issueDetail = "but received $actualCountMessageString"

        return "Expected $expectedCountMessageString on topic: $topic, $issueDetail"
    }

    private fun validAndInvalidMessagesReceivedError(
        expectedCount: Int,
        validMessagesCount: Int,
        invalidMessagesCount: Int,
        topic: String
    ): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        val validCountMessageString = withPluralSuffix(validMessagesCount)
        val invalidCountMessageString = withPluralSuffix(invalidMessagesCount)
        // For example, expected 3, valid 1 and invalid 2 give "Expected 3 messages on topic: t,
        // but received 1 message with valid schema and 2 messages with invalid schema".
        val issueDetail = "but received $validCountMessageString with valid schema and $invalidCountMessageString with invalid schema"

        return "Expected $expectedCountMessageString on topic: $topic, $issueDetail"
    }

    private fun allInvalidMessagesReceivedError(expectedCount: Int, topic: String): String {
        val expectedCountMessageString = withPluralSuffix(expectedCount)
        // The invalid count is recounted here rather than passed in; it is the same count the
        // caller already used to pick this branch.
        val issueDetail = "but received ${withPluralSuffix(invalidMessagesReceivedOnTopic(topic))} with invalid schema"

        return "Expected $expectedCountMessageString on topic: $topic, $issueDetail"
    }
}
