/*
 * Builds JUnit XML in memory with the JDK DOM API and returns it as an indented string, writing
 * nothing to disk. convertTestReportsToJUnitXml first sets suite-level attributes from the
 * metadata and result counts. It then adds one testcase per result, whose child elements depend on
 * the result's concrete type. The private property extension appends one message entry to a
 * properties element.
 */
package io.ralraro.kafka.test.junit

import io.ralraro.kafka.mock.KafkaMessage
import io.ralraro.kafka.test.Duration
import io.ralraro.kafka.test.MessageInfo
import io.ralraro.kafka.test.TestExecutionResult
import io.ralraro.kafka.test.TestPreconditionNotMetResult
import io.ralraro.kafka.test.TestResult
import io.ralraro.kafka.test.TestSkippedResult
import io.ralraro.kafka.test.reports.models.ReportMetadata
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element

/**
 * The JUnit XML read by HtmlReport and JsonReport: one testsuite with the report metadata and
 * totals, one testcase per result holding a failure, an error (message, details = the payload
 * JSON) or skipped element, and one property per request, reply and event message (name = topic,
 * value = error, text = the message as JSON).
 */
fun convertTestReportsToJUnitXml(
    testResults: List<TestResult>,
    testSpecificationName: String,
    reportMetadata: ReportMetadata
): String {
    // A fresh empty document is made on each call, and testsuite becomes its single root element.
    val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    val testSuite = document.createElement("testsuite").also { document.appendChild(it) }

    // Each value is stringified into an attribute, e.g. tests="3". The time attribute is the sum
    // of every result's elapsed value wrapped in a new Duration.
    mapOf(
        "name" to "Contract Test Results",
        "spec" to testSpecificationName,
        "reportTitle" to reportMetadata.title,
        "brandLogoImagePath" to reportMetadata.brandLogoImagePath,
        "brandLogoAltText" to reportMetadata.brandLogoAltText,
        "tests" to testResults.size,
        "errors" to testResults.count { it.errored() },
        "failures" to testResults.count { it.failed() },
        "skipped" to testResults.count { it.skipped() },
        "time" to Duration(testResults.sumOf { it.duration.elapsed }).asString()
    ).forEach { (name, value) -> testSuite.setAttribute(name, value.toString()) }

    // The testcase elements follow the order of testResults.
    testResults.forEach { testResult ->
        val testCase = document.createElement("testcase").also { testSuite.appendChild(it) }
        testCase.setAttribute("name", testResult.testName())
        testCase.setAttribute("time", testResult.duration.asString())

        // This local helper creates an element, sets its attributes and text, and appends it to
        // the receiver, which is either the testcase or the properties element. The default empty
        // text leaves skipped elements with no body.
        fun Element.child(tag: String, attributes: Map<String, String>, text: String = ""): Element =
            document.createElement(tag).also { element ->
                attributes.forEach { (name, value) -> element.setAttribute(name, value) }
                element.textContent = text
                appendChild(element)
            }

        // This when has no else branch, so a result of any other TestResult type gets a testcase
        // with only its name and time.
        when (testResult) {
            is TestExecutionResult -> {
                val request = testResult.breakDown.request
                val triggerResult = request.triggerResult.result()
                if (testResult.failed()) {
                    // Verification errors are joined one per line. When there are none, the
                    // trigger result's report text is used instead, as both the message attribute
                    // and the element body.
                    val failure = testResult.verificationErrors.joinToString("\n").ifEmpty { triggerResult.reportString() }
                    testCase.child("failure", mapOf("message" to failure), failure)
                }

                val properties = testCase.child("properties", emptyMap())
                // The request error is chosen in this order: the sent message's own error, then a
                // failed trigger's report, then a missing-message notice, otherwise empty. For
                // example, a successful trigger with no sent message gives "No message was
                // received on topic orders".
                val requestError = request.requestMessageSent?.errorMessage
                    ?: if (!triggerResult.isSuccess()) triggerResult.reportString()
                    else if (request.requestMessageSent == null) "No message was received on topic ${request.requestTopic}"
                    else ""
                // The request property is always marked as not skipped.
                properties.property(request.requestTopic, requestError, false, request.requestMessageSent?.message)
                // Reply and then notification are added, each only when non-null. Each one reports
                // a missing sent message by its topic and copies its skipped flag from the
                // MessageInfo.
                listOfNotNull(testResult.breakDown.reply, testResult.breakDown.notification).forEach { info: MessageInfo ->
                    val error = info.messageSent?.errorMessage
                        ?: if (info.messageSent == null) "No message was received on topic ${info.topic}" else ""
                    properties.property(info.topic, error, info.skipped, info.messageSent?.message)
                }
            }

            is TestSkippedResult -> testCase.child("skipped", mapOf("message" to testResult.result?.reportString().orEmpty()))

            is TestPreconditionNotMetResult -> testCase.child(
                "error",
                mapOf("message" to testResult.preconditionError, "details" to testResult.payload),
                testResult.preconditionError
            )
        }
    }

    return StringWriter().also { writer ->
        TransformerFactory.newInstance().newTransformer().apply {
            // The default Transformer copies the DOM to the writer, and INDENT adds line breaks
            // between elements.
            setOutputProperty(OutputKeys.INDENT, "yes")
        }.transform(DOMSource(document), StreamResult(writer))
    }.toString()
}

/**
 * A null message leaves the text empty. If building the payload-and-headers JSON throws, the raw
 * message value is used instead.
 */
private fun Element.property(topic: String, error: String, skipped: Boolean, message: KafkaMessage?) {
    val property = ownerDocument.createElement("property")
    property.setAttribute("name", topic)
    property.setAttribute("value", error)
    // Stored as "true" or "false".
    property.setAttribute("skipped", skipped.toString())
    property.textContent = message?.let { runCatching { it.messageJsonWithPayloadAndHeaders() }.getOrDefault(it.value) }.orEmpty()
    appendChild(property)
}
