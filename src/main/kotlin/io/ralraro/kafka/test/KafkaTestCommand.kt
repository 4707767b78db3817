/*
 * Parses the picocli options for a Kafka contract test run and passes them to TestCommand. call()
 * splits comma-separated channel parameter values into lists. When --topicPairs is absent, it
 * derives request/reply pairs from a KafkaMock built with the same host, port and parameter
 * combinations. It then fills report metadata from --reportMetadata keys over the ReportMetadata
 * defaults.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.KafkaMock
import io.ralraro.kafka.test.reports.models.ReportMetadata
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable

/**
 * Runs TestCommand, which ends the process itself: 0 when tests ran and all passed, else 1.
 */
@Command(name = "kafka-test", mixinStandardHelpOptions = true, description = ["Run the Kafka workflow contract test for the test specs in the config file"])
class KafkaTestCommand : Callable<Int> {
    @Option(names = ["--host"], description = ["Kafka host (default: localhost)"])
    var host = "localhost"

    @Option(names = ["--port"], description = ["Kafka port (default: 9092)"])
    var port = 9092

    @Option(names = ["--waitMessageTimeout"], description = ["ms to wait for each message (default: 10000)"])
    var waitMessageTimeout = 10000

    /**
     * Picocli adds one map entry per occurrence. The value stays a single string here and is split
     * later in call().
     */
    @Option(names = ["--channelParameters"], description = ["Channel parameter values, name=value1,value2 (repeatable)"])
    var channelParameters: Map<String, String> = emptyMap()

    @Option(names = ["--topicPairs"], description = ["requestTopic=replyTopic (repeatable; default: the spec's *.commandRequest / *.commandReply pairs)"])
    var topicPairs: Map<String, String> = emptyMap()

    /**
     * Picocli rejects the command line before call() runs if this option is missing, so the
     * lateinit field is always set when call() reads it.
     */
    @Option(names = ["--correlationIdentifier"], required = true, description = ["Header that carries the correlation id"])
    lateinit var correlationIdentifier: String

    @Option(names = ["--examplesDirPath"], description = ["Directory of the request examples (default: examples)"])
    var examplesDirPath = "examples"

    @Option(names = ["--workflowFilePath"], description = ["Workflow file: topicOrder, events, store, replace (default: workflow.json)"])
    var workflowFilePath = "workflow.json"

    @Option(names = ["--reportsDir"], description = ["Directory of the reports (default: build/reports)"])
    var reportsDir = "build/reports"

    @Option(names = ["--cleanUp"], description = ["Delete the JUnit XML report after the HTML and JSON reports are made"])
    var cleanUp = false

    @Option(names = ["--reportMetadata"], description = ["title=, brandLogoImagePath=, brandLogoAltText=, fileName= (repeatable)"])
    var reportMetadata: Map<String, String> = emptyMap()

    override fun call(): Int {
        // Every comma splits the value, so --channelParameters env=dev,qa gives {env: [dev, qa]},
        // and a single value cannot itself contain a comma.
        val parameters = channelParameters.mapValues { it.value.split(",") }
        // The KafkaMock is built only when no --topicPairs were given. Any given pair replaces the
        // derived pairs entirely.
        val pairs = topicPairs.ifEmpty {
            KafkaMock.create(host, port, parameters = transformParametersMapToList(parameters)) { it.testContracts }.topicsAsRequestReplyPairs()
        }
        // Each of the four keys read here overrides one default field, a missing key keeps the
        // default, and any other key is ignored.
        val metadata = ReportMetadata().let {
            ReportMetadata(reportMetadata["title"] ?: it.title, reportMetadata["brandLogoImagePath"] ?: it.brandLogoImagePath,
                reportMetadata["brandLogoAltText"] ?: it.brandLogoAltText, reportMetadata["fileName"] ?: it.fileName)
        }
        TestCommand(host, port, waitMessageTimeout, parameters, pairs, correlationIdentifier, examplesDirPath, workflowFilePath, reportsDir, cleanUp, metadata).execute()
        return 1
    }
}
