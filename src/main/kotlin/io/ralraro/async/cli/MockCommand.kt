/*
 * Starts a mock for async messaging specs and holds the calling thread until it is interrupted or
 * startup fails. runServer writes the overlay and examples settings into system properties, loads
 * the stub specs and picks a mode. If a broker port is known, from the first loadable spec config
 * or from --port, it starts an in-memory broker; otherwise it uses the external broker config. The
 * mock, port and host it stores are volatile fields that checkReadiness reads from another thread.
 * checkReadiness waits for the mock, then the broker port if one is set, then the API server port.
 */
package io.ralraro.async.cli

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.stubSpecExecutionInfos
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.config2.AsyncMockConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.RALRARO_KAFKA_EXAMPLES_DIRS
import io.ralraro.async.constants.RALRARO_OVERLAY_FILE
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.mock.AsyncMock
import io.ralraro.async.mock.server.AsyncMockAPIServer
import io.ralraro.core.RalraroConfig
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.pattern.ContractException
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.stub.waitForNotNull
import io.ralraro.stub.waitUntilConnectable
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.Properties
import java.util.concurrent.TimeoutException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Command(
    name = "mock",
    aliases = ["stub", "virtualize"],
    mixinStandardHelpOptions = true,
    description = ["Start mock server for async messaging protocols"]
)
class MockCommand : RalraroMockRunner {

    @Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    @Option(
        names = ["--host"],
        required = false,
        description = ["Host for in-memory broker (default: localhost)"]
    )
    var host: String? = null

    @Option(
        names = ["--port"],
        required = false,
        description = ["Port for in-memory broker (default depends on protocol: Kafka=9092, SQS=9324, etc.)"]
    )
    var port: Int? = null

    @Option(
        names = ["--log-dir"],
        required = false,
        description = ["Directory for in-memory broker logs (default: ./<protocol>-logs)"]
    )
    var logDir: String? = null

    @Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String? = null

    private val executionMode = ExecutionMode.MOCK
    // Set on the server thread and read by checkReadiness on another
    @Volatile
    private var mock: AsyncMock? = null
    @Volatile
    private var brokerPort: Int? = null
    @Volatile
    private var brokerHost: String? = null

    fun runServer(): Int {
        try {
            consoleLogWithTag("Initializing AsyncMock...", executionMode)

            val config = ralraroConfig()

            configureOverlayAndExamples(config)

            val stubSpecs = stubSpecExecutionInfos()

            // Any spec count of one or more is accepted; none at all fails startup with exit code
            // 1.
            if (stubSpecs.isEmpty()) {
                throw ContractException("${executionMode.tag()} No spec files provided or found. Exiting...")
            }

            // Once this is assigned, the waitForNotNull in checkReadiness can succeed.
            mock = startMockServer(stubSpecs, config)

            // Keeps the command alive while the mock runs; the loop only ends through interruption
            // or an exception.
            while (true) {
                Thread.sleep(1000)
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag and treats interruption as a normal shutdown.
            Thread.currentThread().interrupt()
            return 0
        } catch (e: Throwable) {
            consoleLogWithTag("Some error occurred while starting mock server:${newLine}${e.message}", executionMode)
            e.printStackTrace()
            return 1
        } finally {
            // Runs on every exit path, so the mock is stopped here even when close() is never
            // called; close() may call stop() as well.
            mock?.stop()
        }
    }

    override fun close() {
        mock?.stop()
    }

    /**
     * Configure overlay file and examples directory properties
     */
    private fun configureOverlayAndExamples(config: RalraroConfig) {
        overlayFile?.let { System.setProperty(RALRARO_OVERLAY_FILE, it.absolutePath) }

        // Examples from the config win over --examples. For example, config examples [a, b] give
        // "a,b" and the option is ignored. The property is still set when both are empty.
        val configuredExamples = config.examples.joinToString(",")
        val resolvedExamples = configuredExamples.ifEmpty { examplesDir ?: "" }
        System.setProperty(RALRARO_KAFKA_EXAMPLES_DIRS, resolvedExamples)

        logExamplesDir()
    }

    /**
     * Start the mock server in either in-memory broker mode or external broker mode
     */
    private fun startMockServer(specs: List<SpecExecutionInfo>, config: RalraroConfig): AsyncMock {
        // Port precedence: the spec config's in-memory broker port, then --port. If no spec config
        // loads, only --port counts. For example, a spec port of 9092 and --port 9999 resolve to
        // 9092.
        val (brokerConfig, port) = loadSpecConfig(specs, config)?.let { specConfig ->
            specConfig to (specConfig.inMemoryBroker?.port ?: this.port)
        } ?: (null to port)
        brokerPort = port
        // A resolved port is what selects the in-memory broker; a null port falls through to
        // external mode.
        if (port != null) {
            val protocol = brokerConfig?.servers?.firstOrNull()?.protocol ?: AsyncProtocol.KAFKA_PROTOCOL.value
            // Each broker setting follows the same order: spec config, then the command option,
            // then a built-in default.
            val logDir = brokerConfig?.inMemoryBroker?.logDir  ?: this.logDir ?: "./$protocol-logs"
            val host = brokerConfig?.inMemoryBroker?.host ?: this.host ?: "localhost"
            brokerHost = host
            consoleLogWithTag("Starting in-memory broker", ExecutionMode.MOCK)
            consoleLogWithTag("Starting in-memory broker for protocol: $protocol on $host:$port", ExecutionMode.MOCK)
            return AsyncMock.startInMemoryBroker(host, port, specs, Properties(), asyncProtocol = protocol, logDir = logDir)
        }
        consoleLogWithTag("Using external broker configuration", ExecutionMode.MOCK)
        // External mode loads every spec to collect its feature metadata.
        val features = specs.map { AsyncSpec.loadSpec(it, ExecutionMode.MOCK).featureMetadata }
        val mock = AsyncMock.create(features, executionMode = ExecutionMode.MOCK, ralraroConfig = config)
        mock.start()
        return mock
    }

    private fun loadSpecConfig(specs: List<SpecExecutionInfo>, config: RalraroConfig): AsyncMockConfig? {
        // Load failures are swallowed, so a spec without a usable config is skipped and null means
        // none loaded.
        return specs.firstNotNullOfOrNull { spec ->
            runCatching { AsyncMockConfig.loadFromSpec(config, spec.file) }.getOrNull()
        }
    }

    private fun logExamplesDir() {
        debugLogWithTag(
            "EXAMPLES_DIR is set as ${System.getProperty(RALRARO_KAFKA_EXAMPLES_DIRS)}",
            executionMode
        )
    }

    override suspend fun checkReadiness() {
        // The same timeout is given to each of the three waits below, not shared between them.
        val readinessCheckTimeoutInMilliSeconds = loadRalraroConfigIfAvailableElseDefault().stubStartTimeoutInMilliseconds
        val timeout = readinessCheckTimeoutInMilliSeconds.toDuration(DurationUnit.MILLISECONDS)
        waitForNotNull(
            timeout,
            name = "Async Mock"
        ) { mock }
        // A null port means external mode, so only an in-memory broker is probed.
        brokerPort.let { port ->
            val host = brokerHost ?: "localhost"
            if (port != null && !waitUntilConnectable(
                    host = host,
                    port = port,
                    timeout = timeout
                )) {
                throw TimeoutException("InMemory Broker failed readiness check: $host:$port, waited for ${timeout}")
            }
        }
        // The API server is always probed on localhost, whatever broker host was chosen.
        val apiServerPort = AsyncMockAPIServer.apiServerPort()
        if (!waitUntilConnectable(
                host = "localhost",
                port = apiServerPort,
                timeout = timeout
            )) {
            throw TimeoutException("Async API Server failed readiness check: 0.0.0.0:$apiServerPort, waited for ${timeout}")
        }
    }

    override fun call(): Int { return runServer() }
}
