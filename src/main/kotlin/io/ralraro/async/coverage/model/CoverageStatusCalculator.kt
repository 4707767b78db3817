package io.ralraro.async.coverage.model

import io.ralraro.async.exchange.Action
import io.ralraro.async.result.AsyncResult
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus

object CoverageStatusCalculator {
    fun calculateStatus(
        results: List<AsyncResult>,
        channel: String,
        action: Action,
        testType: String,
    ): CoverageStatus {
        // An operation is exercised either as the sent message or as the reply, so both sides are
        // matched on channel and action.
        val sent = results.filter { result ->
            result.message?.topic == channel && result.operationExchange?.action == action
        }
        val replied = results.filter { result ->
            result.replyMessage?.topic == channel && result.operationExchange?.replyAction == action
        }
        val sentSuccess = sent.any { it.actualMessageResult?.isSuccess() == true }
        val repliedSuccess = replied.any { it.actualReplyMessageResult?.isSuccess() == true }
        // A retry or DLQ operation is exercised by a valid message on its own channel.
        val retriedSuccess = results.any { result -> listOfNotNull(result.actualRetryMessageResult, result.actualDlqMessageResult).any { it.message?.topic == channel && it.isSuccess() } }

        // One successful match as the sent message, the reply or a retry/DLQ message is enough for
        // COVERED. With no success, the status depends on the test type, and unknown types throw.
        return if (!sentSuccess && !repliedSuccess && !retriedSuccess) {
            when (testType) {
                "ContractTest" -> CoverageStatus.NOT_TESTED
                "Mock" -> CoverageStatus.NOT_USED
                else -> error("Unsupported async test type: $testType")
            }
        } else {
            CoverageStatus.COVERED
        }
    }
}
