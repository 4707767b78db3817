/*
 * Runs the async contract tests by launching AsyncContractTestRunner through the JUnit Platform
 * launcher, and turns the outcome into an exit code. Before the launch, the command hands its
 * options on as system properties. Any failure during setup or the launch is logged and returns 1.
 */
package io.ralraro.async.cli

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.constants.RALRARO_ASYNC_REPLY_TIMEOUT
import io.ralraro.async.constants.RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY
import io.ralraro.async.constants.RALRARO_KAFKA_EXAMPLES_DIRS
import io.ralraro.async.constants.RALRARO_OVERLAY_FILE
import io.ralraro.async.debugLogWithTag
import io.ralraro.core.RalraroConfig
import io.ralraro.core.log.logger
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Runs contract test for async messaging protocols"]
)
class TestCommand : Callable<Int> {
    @Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examples: String? = null

    @Option(
        names = ["--reply-timeout"],
        required = false,
        defaultValue = "10000",
        description = ["Maximum time in milliseconds to wait for a reply message on the reply topic"]
    )
    /**
     * Picocli applies the annotation's defaultValue when the option is absent; the initializer
     * matches it.
     */
    var replyTimeout: Long = 10000L

    @Option(
        names = ["--subscriber-readiness-wait-time"],
        required = false,
        defaultValue = "0",
        description = ["Time in milliseconds to wait for subscriber to be ready"]
    )
    var subscriberReadinessWaitTime: Long = 0L

    @Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    fun runTests(): Int {
        val resultListener = ResultListener()
        // This call is outside the try, so a failure here is not turned into exit code 1 and
        // propagates out of call().
        val config = ralraroConfig()
        try {
            configureOverlayAndExamples(config)

            val launcher = LauncherFactory.create()
            val testRequest =
                LauncherDiscoveryRequestBuilder.request()
                    .selectors(DiscoverySelectors.selectClass(AsyncContractTestRunner::class.java))
                    .build()

            // The listener is registered before execute, so it receives the events of the run.
            launcher.discover(testRequest)
            launcher.registerTestExecutionListeners(resultListener)
            launcher.execute(testRequest)
            // The exit code comes only from what the listener recorded.
            return resultListener.exitCode()
        } catch (e: Throwable) {
            logger.log(e, "Error during test execution")
            return 1
        }
    }

    private fun configureOverlayAndExamples(config: RalraroConfig) {
        overlayFile?.let { System.setProperty(RALRARO_OVERLAY_FILE, it.absolutePath) }

        val configuredExamples = config.examples.joinToString(",")
        // Config examples take precedence. For example, config [a] with --examples b gives "a";
        // with no config examples, "b" is used.
        val resolvedExamples = configuredExamples.ifEmpty { examples ?: "" }
        System.setProperty(RALRARO_KAFKA_EXAMPLES_DIRS, resolvedExamples)
        // Both timing values are stored as millisecond strings, by default "10000" and "0".
        System.setProperty(RALRARO_ASYNC_REPLY_TIMEOUT, replyTimeout.toString())
        System.setProperty(
            RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY,
            subscriberReadinessWaitTime.toString()
        )
        logExamplesDir()
    }

    private fun logExamplesDir() {
        debugLogWithTag("EXAMPLES_DIR is set as ${System.getProperty(RALRARO_KAFKA_EXAMPLES_DIRS)}", ExecutionMode.TEST)
    }

    override fun call(): Int { return runTests() }
}
