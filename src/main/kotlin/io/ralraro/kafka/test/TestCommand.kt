/*
 * Runs a contract test suite against a Kafka broker through the JUnit Platform launcher and writes
 * its reports. execute connects a KafkaMock and loads the workflow, passes both to the shared
 * setup of RalraroKafkaTestBase, and only then discovers and runs that class. It then turns the
 * results that class collected into JUnit XML, and the HTML and JSON reports are built from that
 * XML file. Both the success path and the failure path run the optional cleanup and then call the
 * listener's exitProcess.
 */
package io.ralraro.kafka.test

import io.ralraro.core.loadRalraroConfig
import io.ralraro.core.log.logger
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.kafka.test.junit.RalraroKafkaTestBase
import io.ralraro.kafka.test.junit.TestExecutionListener
import io.ralraro.kafka.test.junit.convertTestReportsToJUnitXml
import io.ralraro.kafka.test.reports.HtmlReport
import io.ralraro.kafka.test.reports.JsonReport
import io.ralraro.kafka.test.reports.models.ReportMetadata
import java.io.File
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

class TestCommand(
    private val host: String,
    private val port: Int,
    private val waitMessageTimeout: Int,
    private val channelParameters: Map<String, List<String>> = emptyMap(),
    private val topicPairs: Map<String, String>,
    private val correlationIdentifier: String,
    private val examplesDirPath: String,
    private val workflowFilePath: String,
    private val reportsDir: String,
    private val cleanUp: Boolean,
    private val reportMetadata: ReportMetadata = ReportMetadata()
) {
    private val junitReportFileName = "TEST-junit-jupiter.xml"
    /**
     * The HTML and JSON reports read this path, so the XML has to be written here before either
     * report is generated.
     */
    private val junitReportFilePath: String = "$reportsDir/$junitReportFileName"
    private val testExecutionListener = TestExecutionListener()

    fun execute() {
        try {
            logger.log("Starting Test Suite Execution..")
            println()
            val junitLauncher = LauncherFactory.create()

            RalraroKafkaTestBase.initializeWith(
                kafkaMock = initializeKafkaMock(),
                waitMessageTimeout = waitMessageTimeout,
                correlationIdentifier = correlationIdentifier,
                examplesDirPath = examplesDirPath,
                workflow = getWorkflow(),
                topicPairs = topicPairs
            )

            val requestBuilder = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(RalraroKafkaTestBase::class.java))
                .build()

            junitLauncher.discover(requestBuilder)
            junitLauncher.registerTestExecutionListeners(testExecutionListener)
            junitLauncher.execute(requestBuilder)

            val junitXmlText = convertTestReportsToJUnitXml(
                testResults = RalraroKafkaTestBase.testResults,
                testSpecificationName = getSpecificationFileNames(),
                reportMetadata = reportMetadata
            )

            // mkdirs creates the reports directory if it is missing, so writeText does not fail on
            // a fresh output location.
            File(junitReportFilePath).also { it.parentFile.mkdirs() }.writeText(junitXmlText)

            logger.log("Generating HTML Report...")
            HtmlReport(junitReportFilePath, reportsDir).print(reportMetadata.fileName)

            logger.log("Generating Json Report...")
            JsonReport(junitReportFilePath, reportsDir).print(reportMetadata.fileName)

            logger.log("Finished Test Suite Execution")
            cleanUpFiles()
            testExecutionListener.exitProcess()
        } catch (e: Throwable) {
            logger.log(e)
            cleanUpFiles()
            testExecutionListener.exitProcess()
        }
    }

    private fun cleanUpFiles() {
        // When cleanUp is set, only the intermediate JUnit XML file is deleted; the generated HTML
        // and JSON reports stay.
        if (cleanUp) {
            logger.log("Cleaning up...")
            deleteFile(junitReportFilePath)
        }
    }

    private fun initializeKafkaMock(): KafkaMock {
        val parametersList = transformParametersMapToList(channelParameters)

        // The mock reads from the beginning of each topic, and it waits until all topics exist
        // before returning, so tests never start against topics that are still missing.
        return KafkaMock.connectWithBroker(host, port, parameters = parametersList, consumeFromBeginning = true) { it.testContracts }
            .also { it.waitForAllTopicsToBeCreated() }
    }

    private fun getWorkflow(): Workflow {
        // The parameters are rebuilt from the same channelParameters map that the mock was given,
        // so the workflow and the mock see the same list.
        val parameters = transformParametersMapToList(channelParameters)
        return Workflow.load(workflowFilePath, parameters)
    }

    private fun getSpecificationFileNames(): String {
        val config = loadRalraroConfig()
        // A source with no test list adds nothing. For example, the paths specs/a.yaml and
        // other/b.yaml are reduced to their file names and joined as "a.yaml, b.yaml".
        val testSpecificationPaths = config.sources.map { it.test ?: emptyList() }.flatten()
        return testSpecificationPaths.map { File(it).name }.joinToString()
    }
}
