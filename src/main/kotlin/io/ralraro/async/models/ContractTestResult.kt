/*
 * Records a contract test's outcome, timing and breakdown, and gathers error text from the
 * request, each reply and the result itself.
 */
package io.ralraro.async.models

import io.ralraro.async.utils.newLine

data class ContractTestResult(
    val specificationName: String,
    val isSuccess: Boolean,
    val testBreakdown: ContractTestBreakdown,
    val duration: Duration,
    val errorMessage: String = ""
) {
    /**
     * The new message goes first, and any existing non-blank error follows on the next line, so
     * "b" then withErrorMessage("a") gives "a", a line break, "b".
     */
    fun withErrorMessage(message: String): ContractTestResult {
        val errorMessageToUse = buildString {
            append(message)
            if (this@ContractTestResult.errorMessage.isNotBlank()) {
                append(System.lineSeparator())
                append(this@ContractTestResult.errorMessage)
            }
        }
        return copy(errorMessage = errorMessageToUse)
    }

    fun consolidatedResultError(): String {
        val requestError =
            testBreakdown.request?.errorMessage.orEmpty()

        // Each reply error ends with newLine before joining, and a whitespace-only result is
        // dropped by the isNotBlank check below.
        val repliesError = testBreakdown.replies?.joinToString(newLine) { "${it.errorMessage}${newLine}" }
            .orEmpty()

        return buildString {
            if (requestError.isNotBlank()) append(newLine+requestError)
            if (repliesError.isNotBlank()) append(newLine+repliesError)
            if (errorMessage.isNotBlank()) append(newLine+errorMessage)
        }
    }

    /**
     * Counts the request as one if it has an error, plus each reply with an error, and null parts
     * add zero.
     */
    val errorCount: Int
        get() =
            (if (testBreakdown.request?.hasError() == true) 1 else 0) +
                    (testBreakdown.replies?.count { it.hasError() } ?: 0)
}
