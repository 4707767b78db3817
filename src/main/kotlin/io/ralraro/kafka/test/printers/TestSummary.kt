/*
 * Holds the counts of test outcomes and turns them into a one-line summary.
 */
package io.ralraro.kafka.test.printers

data class TestSummary(val success: Int, val partialSuccesses: Int, val aborted: Int, val failure: Int) {
    val message: String
        get() {
            // Partial successes are not added, because the message counts them inside success. For
            // example, success=5, partialSuccesses=2, aborted=1 and failure=0 give "Tests run: 6,
            // Successes: 5 (of which 2 are partial)".
            val total = success + aborted + failure
            val partialSuccessNote = if (partialSuccesses > 0) " (of which $partialSuccesses are partial)" else ""

            return "Tests run: $total, Successes: ${success}${partialSuccessNote}, Failures: $failure, Errors: $aborted"
        }
}
