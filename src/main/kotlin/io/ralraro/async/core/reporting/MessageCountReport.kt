/*
 * Prints a console table of message counts per topic under a fixed banner, with rows sorted from
 * the highest count to the lowest. printReport runs the steps in order: the banner, then either an
 * empty notice or a sized table with a header, one row per topic and a closing separator. The
 * column widths come from the longest topic or count, but never narrower than the column titles.
 * Any failure is logged with the execution mode and then rethrown.
 */
package io.ralraro.async.core.reporting

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.MESSAGE_COUNT_REPORT

class MessageCountReport(
    private val messageCounts: Map<String, Int>,
    private val executionMode: ExecutionMode = ExecutionMode.NONE
) {
    fun printReport() {
        try {
            printHeader()

            // Returning here also keeps maxOf below from throwing, since maxOf fails on an empty
            // list.
            if (messageCounts.isEmpty()) {
                println("No messages were tracked during this period.")
                println()
                return
            }

            val sortedCounts = sortedMessageCounts()
            // Example: topics "orders" and "payment-events" give max(14, 5) = 14. The count column
            // is always 14 wide, because no Int string is longer than the title "No of messages".
            val maxTopicLength = maxOf(sortedCounts.maxOf { it.first.length }, "Topic".length)
            val maxCountLength = maxOf(sortedCounts.maxOf { it.second.toString().length }, "No of messages".length)
            val separator = buildSeparator(maxTopicLength, maxCountLength)

            printTableHeader(maxTopicLength, maxCountLength)
            printRows(sortedCounts, maxTopicLength, maxCountLength, separator)
        } catch (throwable: Throwable) {
            consoleLogWithTag("Error generating the message count report: ${throwable.message}", executionMode)
            throw throwable
        }
    }

    private fun sortedMessageCounts(): List<Pair<String, Int>> {
        return messageCounts.toList().sortedWith(CountComparator())
    }

    private fun printHeader() {
        println()
        println("=".repeat(50))
        println(MESSAGE_COUNT_REPORT)
        println("=".repeat(50))
        println()
    }

    private fun buildSeparator(topicWidth: Int, countWidth: Int): String {
        return "+" + "-".repeat(topicWidth + 2) + "+" + "-".repeat(countWidth + 2) + "+"
    }

    private fun printTableHeader(topicWidth: Int, countWidth: Int) {
        val separator = buildSeparator(topicWidth, countWidth)
        println(separator)
        println("| " + "Topic".padEnd(topicWidth) + " | " + "No of messages".padEnd(countWidth) + " |")
        println(separator)
    }

    private fun printRows(rows: List<Pair<String, Int>>, topicWidth: Int, countWidth: Int, footer: String) {
        rows.forEach { (topic, count) ->
            println("| " + topic.padEnd(topicWidth) + " | " + count.toString().padEnd(countWidth) + " |")
        }
        // The separator passed in as footer closes the table under the last row.
        println(footer)
    }

    private class CountComparator : Comparator<Pair<String, Int>> {
        override fun compare(a: Pair<String, Int>, b: Pair<String, Int>): Int {
            // The arguments are swapped so counts sort in descending order. sortedWith is stable,
            // so equal counts keep the map's iteration order.
            return compareValues(b.second, a.second)
        }
    }
}
