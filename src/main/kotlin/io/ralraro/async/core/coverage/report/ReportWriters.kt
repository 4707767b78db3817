/*
 * Turns recorded test results into reports. JUnitXmlReportWriter builds a DOM document and
 * serialises it to an XML string. CoverageReportGenerator logs per-specification counts and writes
 * them as JSON into the directory from ReportConfig. HtmlReportWriter passes an XML path and an
 * output directory on to HtmlReport. Both writers group results by specificationName and decide
 * failure through hasFailed, so a test counts the same way in every report.
 */
package io.ralraro.async.core.coverage.report

import io.ralraro.async.asString
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.report.ReportConstants
import io.ralraro.async.junit.report.HtmlReport
import java.io.File
import java.io.StringWriter
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Divides elapsed by 1000 and prints three decimals, so an elapsed of 1234 gives "1.234".
 * Locale.ROOT keeps the decimal point a dot whatever the default locale is.
 */
private fun TestExecutionMetadata.seconds(): String = String.format(Locale.ROOT, "%.3f", duration.elapsed / 1000.0)

/**
 * JUnit XML of the recorded tests: one testsuite per specification, a failure element per failed test.
 */
class JUnitXmlReportWriter(private val results: List<TestExecutionMetadata>) {
    fun toXml(): String {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val suites = document.createElement("testsuites").also { document.appendChild(it) }
        // groupBy keeps first-seen order, so suites follow the order in which each specification's
        // first result was recorded, and tests keep their order within a suite.
        results.groupBy { it.specificationName }.forEach { (specification, tests) ->
            val suite = document.createElement("testsuite")
            suite.setAttribute("name", specification)
            suite.setAttribute("tests", tests.size.toString())
            // Counts the same tests that receive a failure element below, so this attribute
            // matches the number of failure elements in the suite.
            suite.setAttribute("failures", tests.count { it.hasFailed() }.toString())
            tests.forEach { test ->
                val testCase = document.createElement("testcase")
                // classname and specName both carry the specification name, so tests from one spec
                // share a class in JUnit viewers.
                testCase.setAttribute("classname", specification)
                testCase.setAttribute("specName", specification)
                testCase.setAttribute("name", test.testName)
                testCase.setAttribute("time", test.seconds())
                if (test.hasFailed()) {
                    val failure = document.createElement("failure")
                    failure.setAttribute("message", "The message did not match the specification")
                    // The fixed message is the same for every failure, and the element text holds
                    // that test's own failure report.
                    failure.textContent = test.asyncResult.getFailureReport()
                    testCase.appendChild(failure)
                }
                suite.appendChild(testCase)
            }
            suites.appendChild(suite)
        }
        val writer = StringWriter()
        // A default identity Transformer writes the DOM as text, and INDENT puts each element on
        // its own line.
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.INDENT, "yes")
        }.transform(DOMSource(document), StreamResult(writer))
        return writer.toString()
    }
}

/**
 * HTML page of a JUnit XML report: HtmlReport writes it (with its assets) as <outputDir>/<name>.html.
 */
class HtmlReportWriter(private val apiCoverageXmlPath: String, private val outputDir: String, private val version: String = "") {
    fun writeReport(name: String) = HtmlReport(apiCoverageXmlPath, outputDir).print(name)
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
        // Each test is either failed or not, so passed plus failed always equals tests for a row.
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
        // Creates the report directory if it is missing so that writeText does not fail, and
        // writeText replaces any earlier report.
        reportFile.parentFile?.mkdirs()
        reportFile.writeText(mapOf("title" to title, "specifications" to rows).asString())
    }
}
