package io.ralraro.async.coverage

import io.ralraro.async.ExecutionMode
import io.ralraro.async.core.reporting.MessageCountReport

/**
 * The message count table: messages per topic from counts, plus every channel named in tracked at 0 when
 * no message arrived on it (tracked's own numbers are not shown).
 */
class ReportGenerator(
    private val counts: Map<String, Int>,
    private val tracked: Map<String, Int>,
    private val executionMode: ExecutionMode,
) {
    fun generate() {
        MessageCountReport(tracked.mapValues { 0 } + counts, executionMode).printReport()
    }
}
