package io.ralraro.async.coverage

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLog
import io.ralraro.async.consoleLogWithTag

/**
 * The message count table: messages per topic from counts, plus every channel named in tracked at 0 when
 * no message arrived on it (tracked's own numbers are not shown).
 */
class ReportGenerator2(
    private val counts: Map<String, Int>,
    private val tracked: Map<String, Int>,
    private val executionMode: ExecutionMode,
) {
    fun generate() {
        val table = tracked.mapValues { 0 } + counts
        // Printed here until 006 joins the build; then the table goes to core.reporting.MessageCountReport.
        consoleLogWithTag("Message Count Report", executionMode)
        table.toList().sortedByDescending { it.second }.forEach { (topic, count) -> consoleLog("$topic: $count") }
    }
}
