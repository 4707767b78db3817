/*
 * Converts a JUnit XML report into a JSON report. print builds the input and output paths, and
 * generateJsonReport parses the XML and walks every testcase element. It writes a pretty-printed
 * object holding a Summary of counts, success rate and time, plus a TestCases array. Each case
 * gets exactly one status, checked in the order failure, error, skipped, success. Failure and
 * error texts are cut down to the assertion message.
 */
package io.ralraro.kafka.test.reports

import java.io.File
import java.io.FileWriter
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element

/**
 * junitReportFilePath is the XML input, and reportsDir is the folder where the JSON file is
 * written.
 */
class JsonReport(private val junitReportFilePath: String, private val reportsDir: String) {

    // Main function to parse JUnit XML report and create a JSON report
    fun print(fileName: String) {
        val xmlFile = File(junitReportFilePath)
        // FileWriter later replaces any existing file with this name, and it throws if reportsDir
        // does not exist.
        val jsonFile = File("$reportsDir/${fileName}.json")

        generateJsonReport(xmlFile, jsonFile)
    }

    // Function to generate the JSON report
    private fun generateJsonReport(xmlFile: File, jsonFile: File) {
        val dbFactory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or DTDs from the report file
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        dbFactory.isExpandEntityReferences = false
        val dBuilder = dbFactory.newDocumentBuilder()
        // A missing or malformed XML file throws here, so no JSON file is written.
        val doc = dBuilder.parse(xmlFile)
        doc.documentElement.normalize()

        val report = JSONObject()
        val summary = JSONObject()
        val testCasesArray = JSONArray()

        var errors = 0
        var failures = 0
        var skipped = 0
        var success = 0
        var totalTime = 0.0

        // The search covers the whole document, so testcase elements under every testsuite are
        // counted.
        val testCases = doc.getElementsByTagName("testcase")
        val totalTests = testCases.length

        for (i in 0 until testCases.length) {
            val testCaseElement = testCases.item(i) as Element
            val testCase = JSONObject()
            testCase.put("Name", testCaseElement.getAttribute("name"))
            // A time attribute that is missing or not numeric counts as 0.0, both for this case
            // and for the total.
            val time = testCaseElement.getAttribute("time").toDoubleOrNull() ?: 0.0
            totalTime += time
            testCase.put("Time", time)

            // Check for failures, errors and skipped tests
            val failureNodeList = testCaseElement.getElementsByTagName("failure")
            val errorNodeList = testCaseElement.getElementsByTagName("error")
            val skippedNodeList = testCaseElement.getElementsByTagName("skipped")

            // A case that holds both failure and error elements counts only as a Failure, and only
            // its first failure element is read.
            if (failureNodeList.length > 0) {
                val failureElement = failureNodeList.item(0) as Element
                testCase.put("Status", "Failure")

                // The text before the first AssertionFailureBuilder frame is kept, or all of it
                // when that frame is absent.
                var resultMessage = failureElement.textContent.trim()

                // Remove the "at" part of the stack trace
                resultMessage = resultMessage.substringBefore("at org.junit.jupiter.api.AssertionFailureBuilder")
                resultMessage = resultMessage.replace("org.opentest4j.AssertionFailedError: ", "")
                // The regex has no DOTALL flag, so it matches within one line. For example, "sum
                // ==> expected: <3> but was: <4>" becomes "sum".
                resultMessage = resultMessage.replace(Regex("==> expected: <.*> but was: <.*>"), "").trim()

                testCase.put("Reason", resultMessage)
                failures++
            } else if (errorNodeList.length > 0) {
                // The error branch uses the same cleanup as the failure branch, so a change to one
                // should go to both.
                val errorElement = errorNodeList.item(0) as Element
                testCase.put("Status", "Error")

                var resultMessage = errorElement.textContent.trim()

                // Remove the "at" part of the stack trace
                resultMessage = resultMessage.substringBefore("at org.junit.jupiter.api.AssertionFailureBuilder")
                resultMessage = resultMessage.replace("org.opentest4j.AssertionFailedError: ", "")
                resultMessage = resultMessage.replace(Regex("==> expected: <.*> but was: <.*>"), "").trim()

                testCase.put("Reason", resultMessage)
                errors++
            } else if (skippedNodeList.length > 0) {
                testCase.put("Status", "Skipped")
                skipped++
            } else {
                testCase.put("Status", "Success")
                success++
            }

            testCasesArray.put(testCase)
        }

        // Only Success counts towards the rate, so skipped cases lower it. For example, 8 tests
        // with 6 successes give 75.0. Zero tests give 0.0 and avoid dividing by zero.
        val successRate = if (totalTests > 0) (success.toDouble() / totalTests) * 100 else 0.0

        summary.put("Tests", totalTests)
        summary.put("Errors", errors)
        summary.put("Failures", failures)
        summary.put("Skipped", skipped)
        summary.put("SuccessRate", successRate)
        summary.put("Time", totalTime)

        report.put("Summary", summary)
        report.put("TestCases", testCasesArray)

        // use closes the writer even when the write throws.
        FileWriter(jsonFile).use { file ->
            file.write(report.toString(4)) // Pretty print with an indentation of 4 spaces
        }
    }
}
