package io.ralraro.async.mock

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.config.stubSpecExecutionInfos
import io.ralraro.async.config2.AsyncMockConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.inmemory.Broker
import io.ralraro.async.inmemory.InMemoryBrokerFactory
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.async.mock.session.AsyncMockImpl
import io.ralraro.async.pattern.AsyncFeatureMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.license.core.Executor
import io.ralraro.license.core.LicenseResolver
import java.io.File
import java.util.Properties

/**
 * A mock built from async specs. It records channel interactions, which snapshot() and stop()
 * report on.
 */
interface AsyncMock {

    fun start()

    /**
     * Stops the AsyncMock.
     *
     * @param dumpReportsOnShutdown should the reports also be dumped on the file-system.
     */
    fun stop(dumpReportsOnShutdown: Boolean = true): SnapshotVerificationResult

    /**
     * Snapshots the current status of the mock. Can be used to
     * validate if mock ran as intended, at later point in time.
     */
    fun snapshot() : Map<String, Int>

    /**
     * Returns the count of interactions happening on the channels.
     *
     * @param channels Names of channels for which interaction count must be returned.
     */
    fun channelCounts(channels: List<String>): Map<String, Int>

    /**
     * Registers the given custom shutdown hook to run when the mock stops.
     *
     * @param onShutdown Custom shutdown implementation to be run.
     */
    fun withShutdownHook(onShutdown: () -> Unit) : AsyncMock

    fun dumpReports()

    fun ctrfTestResultRecords(): List<AsyncTestResultRecord>

    companion object {
        // Every spec loaded through this companion is loaded in MOCK mode.
        private val executionMode = ExecutionMode.MOCK

        // Unlike startInMemoryBroker, this neither starts a broker nor calls start() on the mock.
        // The caller has to start it.
        @JvmStatic
        fun connectWithBroker(
            host: String = "localhost",
            port: Int,
            specExecutionInfos: List<SpecExecutionInfo> = stubSpecExecutionInfos(),
            listeners : List<AsyncMockListener> = emptyList(),
            asyncProtocol: String = AsyncProtocol.KAFKA_PROTOCOL.value,
        ): AsyncMock = asyncMockFrom(
            asyncProtocol, specExecutionInfos, listeners, AsyncMockConfig.pointAt(ralraroConfig(), host, port, asyncProtocol)
        )

        /**
         * Starts a broker of the specified type from the given specs and creates an AsyncMock. <br/>
         *
         * @param host Hostname/IP-Address of in-memory broker. Default is localhost.
         * @param port Port number for in-memory broker. <br/>
         * @param specExecutionInfos List of spec contexts containing specs on which the mock needs to be created. <br/>
         * @param additionalProperties Properties specific to the chosen broker implementation.<br/>
         * @param listeners Listeners registered with the mock. <br/>
         * @param asyncProtocol Protocol of the broker to be started <br/>
         */
        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost",
            port: Int,
            specExecutionInfos: List<SpecExecutionInfo> = stubSpecExecutionInfos(),
            additionalProperties: Properties = Properties(),
            listeners: List<AsyncMockListener> = emptyList(),
            asyncProtocol: String = AsyncProtocol.KAFKA_PROTOCOL.value,
            logDir: String = "./$asyncProtocol-logs",
            ralraroConfig: RalraroConfig = ralraroConfig()
        ): AsyncMock {
            // The broker is created and started before the mock is built, so it is already running
            // when the mock's start() executes.
            val broker = InMemoryBrokerFactory.create(asyncProtocol, host, listOf(port), logDir)
            broker.start(additionalProperties)

            // The returned mock is already started. Its shutdown hook stops the broker, so
            // stopping the mock also stops the broker started just above.
            return asyncMockFrom(asyncProtocol, specExecutionInfos, listeners, AsyncMockConfig.pointAt(ralraroConfig, host, port, asyncProtocol))
                .withShutdownHook { closeBroker(broker) }
                .also { it.start() }
        }


        /**
         * Starts a broker of the specified type from the given specs and creates an AsyncMock. <br/>
         *
         * @param host Hostname/IP-Address of in-memory broker. Default is localhost.
         * @param ports Port numbers for in-memory broker. <br/>
         * @param specToExamples Specs on which the mock needs to be created, with their examples. <br/>
         * @param additionalProperties Properties specific to the chosen broker implementation.<br/>
         * @param listeners Listeners registered with the mock. <br/>
         * @param asyncProtocol Protocol of the broker to be started <br/>
         * @param logDir Log Directory for specified Async Protocol.<br/>
         */
        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost",
            ports: List<Int> = listOf(9092),
            specToExamples: Map<File, List<ExternalisedExample>>,
            additionalProperties: Properties = Properties(),
            listeners: List<AsyncMockListener> = emptyList(),
            asyncProtocol: String = AsyncProtocol.KAFKA_PROTOCOL.value,
            logDir: String = "./$asyncProtocol-logs",
            ralraroConfig: RalraroConfig = ralraroConfig()
        ): AsyncMock {
            // All given ports go to a single broker instance. The default is one port, 9092.
            val broker = InMemoryBrokerFactory.create(asyncProtocol, host, ports, logDir)
            broker.start(additionalProperties)

            return asyncMockFrom(asyncProtocol, specToExamples, listeners, AsyncMockConfig.pointAt(ralraroConfig, host, ports.first(), asyncProtocol))
                .withShutdownHook { closeBrokerOnShutdown(broker) }
                .also { it.start() }
        }

        @JvmStatic
        fun startInMemoryBroker(
            host: String = "localhost",
            port: Int,
            asyncProtocol: AsyncProtocol,
            logDir: String = "./${asyncProtocol.value}-logs"
        ) : AsyncMock  {
            // Delegates to the single-port overload, so the specs, listeners and properties there
            // take their defaults.
            return startInMemoryBroker(host, port, asyncProtocol = asyncProtocol.value, logDir = logDir)
        }

        // Each SpecExecutionInfo yields one feature metadata entry, in list order. An empty list
        // produces a mock with no features.
        fun asyncMockFrom(
            protocol: String,
            specExecutionInfos: List<SpecExecutionInfo>,
            listeners: List<AsyncMockListener> = emptyList(),
            ralraroConfig: RalraroConfig = ralraroConfig()
        ): AsyncMock = specExecutionInfos
            .map { AsyncSpec.loadSpec(it, executionMode).featureMetadata }
            .let { create(it, executionMode, ralraroConfig, listeners) }


        // Each spec file is loaded and then given its own examples. Feature order follows the
        // map's iteration order.
        fun asyncMockFrom(
            protocol: String,
            specToExamples: Map<File, List<ExternalisedExample>>,
            listeners: List<AsyncMockListener> = emptyList(),
            ralraroConfig: RalraroConfig = ralraroConfig()
        ): AsyncMock = specToExamples
            .map { (file, examples) ->
                AsyncSpec.loadSpec(SpecExecutionInfo.from(file), executionMode).featureMetadata
                    .withExamples(examples)
            }.let { create(it, executionMode, ralraroConfig , listeners) }


        // This is the common construction path for both asyncMockFrom overloads and for the
        // startInMemoryBroker variants.
        fun create(
            featureMetadataList: List<AsyncFeatureMetadata>,
            executionMode: ExecutionMode,
            ralraroConfig: RalraroConfig,
            listeners: List<AsyncMockListener> = emptyList()
        ): AsyncMock {
            // An executor already set elsewhere is kept. This only fills in PROGRAMMATIC when none
            // has been set yet.
            LicenseResolver.setCurrentExecutorIfNotSet(Executor.PROGRAMMATIC)
            return AsyncMockImpl(featureMetadataList, executionMode, ralraroConfig, listeners)
        }

        private fun closeBroker(broker: Broker) {
            // runCatching discards any exception thrown by stop, so a failing broker shutdown does
            // not propagate out of the hook.
            runCatching(broker::stop)
        }

        private fun closeBrokerOnShutdown(broker: Broker) {
            runCatching(broker::stop)
        }
    }
}
