package io.ralraro.async.core.coverage.report

import io.ralraro.async.asString
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.report.ReportConstants
import org.w3c.dom.Element
import java.io.File
import java.io.StringWriter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

private fun TestExecutionMetadata.seconds(): String = String.format(Locale.ROOT, "%.3f", duration.elapsed / 1000.0)

/**
 * JUnit XML of the recorded tests: one testsuite per specification, a failure element per failed test.
 */
class JUnitXmlReportWriter(private val results: List<TestExecutionMetadata>) {
    fun toXml(): String {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val suites = document.createElement("testsuites").also { document.appendChild(it) }
        results.groupBy { it.specificationName }.forEach { (specification, tests) ->
            val suite = document.createElement("testsuite")
            suite.setAttribute("name", specification)
            suite.setAttribute("tests", tests.size.toString())
            suite.setAttribute("failures", tests.count { it.hasFailed() }.toString())
            tests.forEach { test ->
                val testCase = document.createElement("testcase")
                testCase.setAttribute("classname", specification)
                testCase.setAttribute("name", test.testName)
                testCase.setAttribute("time", test.seconds())
                if (test.hasFailed()) {
                    val failure = document.createElement("failure")
                    failure.setAttribute("message", "The message did not match the specification")
                    failure.textContent = test.asyncResult.getFailureReport()
                    testCase.appendChild(failure)
                }
                suite.appendChild(testCase)
            }
            suites.appendChild(suite)
        }
        val writer = StringWriter()
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
        }.transform(DOMSource(document), StreamResult(writer))
        return writer.toString()
    }
}

/**
 * HTML page of a JUnit XML report: one row per test case with its suite, status, time and failure.
 */
class HtmlReportWriter(private val apiCoverageXmlPath: String, private val outputDir: String, private val version: String = "") {
    fun writeReport(name: String) {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(apiCoverageXmlPath))
        val testCases = document.getElementsByTagName("testcase")
        val rows = (0 until testCases.length).map { testCases.item(it) as Element }.joinToString("\n") { testCase ->
            val failure = testCase.getElementsByTagName("failure").item(0)?.textContent
            val status = if (failure == null) "PASSED" else "FAILED"
            listOf(testCase.getAttribute("classname"), testCase.getAttribute("name"), status, testCase.getAttribute("time"), failure.orEmpty())
                .joinToString("", "<tr class=\"${status.lowercase()}\">", "</tr>") { "<td>${it.escapeHtml()}</td>" }
        }
        val html = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Test Report</title>
<style>td{border:1px solid #ccc;padding:4px;white-space:pre-wrap}.passed{background:#e6ffe6}.failed{background:#ffe6e6}</style></head>
<body><h1>Test Report ${version.escapeHtml()}</h1>
<table><tr><th>Specification</th><th>Test</th><th>Result</th><th>Time (s)</th><th>Failure</th></tr>
$rows
</table></body></html>
"""
        val htmlFile = File(outputDir, "$name.html")
        htmlFile.parentFile?.mkdirs()
        htmlFile.writeText(html)
        consoleLogWithTag("HTML report saved at ${htmlFile.canonicalPath.replace("\\", "/")}", ExecutionMode.TEST)
    }

    private fun String.escapeHtml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}

/**
 * Where the coverage report is written.
 */
data class ReportConfig(val reportDirectory: String) {
    companion object {
        fun defaultConfig(): ReportConfig = ReportConfig(ReportConstants.reportDirectory)
    }
}

/**
 * Per specification, how many tests ran, passed and failed: logged, and saved as coverage-report.json.
 */
class CoverageReportGenerator(
    private val results: List<TestExecutionMetadata>,
    private val title: String = "Coverage Report",
    private val config: ReportConfig = ReportConfig.defaultConfig(),
) {
    fun generateReport() {
        val rows = results.groupBy { it.specificationName }.map { (specification, tests) ->
            mapOf(
                "specification" to specification,
                "tests" to tests.size,
                "passed" to tests.count { !it.hasFailed() },
                "failed" to tests.count { it.hasFailed() },
            )
        }
        consoleLog(title)
        rows.forEach { consoleLog("${it["specification"]}: ${it["passed"]} of ${it["tests"]} passed, ${it["failed"]} failed") }
        val reportFile = File(config.reportDirectory, "coverage-report.json")
        reportFile.parentFile?.mkdirs()
        reportFile.writeText(mapOf("title" to title, "specifications" to rows).asString())
    }
}
