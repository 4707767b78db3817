/*
 * Builds one JUnit dynamic test per example message. Examples come from JSON files under a
 * configured directory: each file's "channel" entries contribute their publish.message node,
 * grouped by channel name, and each channel that is a key in topicPairs is paired with its reply
 * topic. The settings live in companion state that initializeWith must fill before the test
 * factory runs. Tests run in the workflow's topicOrder, and each one gets the shared Store and the
 * result of the test before it. Every result is added to testResults; execution results become
 * assertions, and skipped or precondition-failing ones abort the test.
 */
package io.ralraro.kafka.test.junit

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.core.log.logger
import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.test.ContractTest
import io.ralraro.kafka.test.Store
import io.ralraro.kafka.test.TestExecutionResult
import io.ralraro.kafka.test.TestPreconditionNotMetResult
import io.ralraro.kafka.test.TestResult
import io.ralraro.kafka.test.TestSkippedResult
import io.ralraro.kafka.test.config.Workflow
import io.ralraro.kafka.test.testName
import org.junit.jupiter.api.Assertions
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory
import org.opentest4j.TestAbortedException
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class RalraroKafkaTestBase {
    private val objectMapper: ObjectMapper = jacksonObjectMapper()

    @TestFactory
    fun contractTest(): List<DynamicTest> {
        // One Store is made per factory call and shared by all its tests, so values one test
        // stores are visible to later ones.
        val store = Store(workflow)
        val contractTests = generateTests()

        val rearranged = rearrangeBasedOnTopicOrder(contractTests)

        // Every test lambda captures this and updates it when it runs, so each test receives the
        // result of the test that ran just before it; the first one receives null.
        var lastTestResult: TestResult? = null

        return rearranged.map { test ->
            val testName = testName(test)

            DynamicTest.dynamicTest(testName) {
                val testResult = test.execute(waitMessageTimeout, store, lastTestResult)
                lastTestResult = testResult

                // testResults lives in the companion, so it keeps growing across factory calls and
                // is never cleared here.
                testResults.add(testResult)

                when (testResult) {
                    is TestExecutionResult -> Assertions.assertTrue(
                        testResult.success(),
                        testResult.verificationErrors.joinToString("\n")
                    )

                    is TestSkippedResult -> {
                        println("Test ${testResult.requestTopic} skipped")
                        // TestAbortedException marks the test as aborted rather than failed; the
                        // report string is added only when the skipped result carries one.
                        throw TestAbortedException(
                            "Test ${testResult.requestTopic} skipped\n" + (testResult.result?.reportString() ?: "")
                        )
                    }

                    is TestPreconditionNotMetResult -> {
                        println("Test ${testResult.requestTopic} aborted due to schema validation error")
                        throw TestAbortedException(
                            "Test ${testResult.requestTopic} aborted due to schema validation error for payload"
                        )
                    }
                }
            }
        }
    }

    private fun rearrangeBasedOnTopicOrder(tests: List<ContractTest>): List<ContractTest> {
        val testMap = tests.groupBy { it.requestTopic }
        // Every example of a topic runs, in the order read. An empty topicOrder keeps the tests as
        // generated; otherwise tests whose topic is not in topicOrder are dropped.
        if (workflow.topicOrder.isEmpty()) return tests
        // Example: with topicOrder [b, a] and tests for a, b and c, b's tests run first, then a's,
        // and c's are left out; a topic listed twice runs twice.
        return workflow.topicOrder.flatMap { testMap[it].orEmpty() }
    }

    private fun generateTests(): List<ContractTest> {
        val examples = loadExamples()

        // Only channels that are request-topic keys in topicPairs produce tests; channels without
        // a pair are ignored, and a pair with no examples yields no tests.
        return topicPairs.entries.flatMap { (requestTopic, replyTopic) ->
            val exampleMessages = examples[requestTopic] ?: emptyList()

            exampleMessages.map { exampleMessage ->
                ContractTest(
                    kafkaMock,
                    requestTopic,
                    replyTopic,
                    correlationIdentifier,
                    exampleMessage,
                    workflow
                )
            }
        }
    }

    private fun loadExamples(): Map<String, MutableList<String>> {
        // A missing path and a plain file both give null, so no tests are generated and the run
        // does not fail.
        val examplesDir = File(examplesDirPath).takeIf { it.exists() && it.isDirectory }
        val examples = mutableMapOf<String, MutableList<String>>()

        if (examplesDir == null) {
            logger.log("'examples' directory not found at $examplesDirPath")
            return examples
        }

        val resourceFolder: Path = Paths.get(examplesDir.toURI())

        // use closes the walk stream, and the walk also descends into subdirectories.
        Files.walk(resourceFolder).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.toString().endsWith(".json") }
                .forEach { path ->
                    kotlin.runCatching {
                        // A file that fails to read or parse is logged and skipped, so the other
                        // files still load.
                        loadExample(examples, path)
                    }.onFailure {
                        logger.log("Error reading or parsing JSON file: ${path.fileName}")
                        it.printStackTrace()
                    }
                }
        }


        return examples
    }

    private fun loadExample(
        examples: MutableMap<String, MutableList<String>>,
        path: Path
    ) {
        val content: String = File(path.toFile().canonicalPath).readText()
        // A file without a top-level "channel" field gives null and adds nothing.
        val channelNode = objectMapper.readTree(content).get("channel")

        // Process each channel item
        channelNode?.fields()?.forEach { (channelName, channelValue) ->
            val publish = channelValue["publish"]
            val message = publish?.get("message")

            if (message == null) {
                logger.log("Warning: Missing 'publish' or 'message' node in channel: $channelName in file: ${path.fileName}")
                return@forEach
            }

            // The message node is serialised back to JSON text, so each example is stored as a
            // string.
            val messageContent = message.toString()
            // Messages for the same channel from several files go into one list, in walk order.
            val messages = examples.getOrPut(channelName) { mutableListOf() }
            messages.add(messageContent)
        }
    }

    companion object {
        val testResults: MutableList<TestResult> = mutableListOf()
        private var waitMessageTimeout = 10000
        private lateinit var workflow: Workflow
        private lateinit var kafkaMock: KafkaMock
        private lateinit var topicPairs: Map<String, String>
        private lateinit var examplesDirPath: String
        private lateinit var correlationIdentifier: String

        /**
         * Must be called before contractTest; each call replaces every setting.
         */
        fun initializeWith(
            kafkaMock: KafkaMock,
            waitMessageTimeout: Int,
            correlationIdentifier: String,
            examplesDirPath: String,
            workflow: Workflow,
            topicPairs: Map<String, String>
        ) {
            this.kafkaMock = kafkaMock
            this.waitMessageTimeout = waitMessageTimeout
            this.correlationIdentifier = correlationIdentifier
            this.examplesDirPath = examplesDirPath
            this.workflow = workflow
            this.topicPairs = topicPairs
        }
    }
}
