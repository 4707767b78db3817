/*
 * Runs the async `test` command end to end against an in-memory Kafka broker on a free port. The
 * spec and two example files are copied from the test resources into a temporary directory. The
 * run is then checked through its CTRF report: the example whose script output matches passes, and
 * the other fails with the SCRIPT hook message.
 */
package io.ralraro.async.core.script

import application.findRandomFreePort
import io.ralraro.async.cli.AsyncCommandRunner
import io.ralraro.async.inmemory.KafkaBroker
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ScriptFixtureTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `test runs an example's script fixture through the script hook and fails the example whose script output differs`() {
        val port = findRandomFreePort()
        // The broker is started before the config is written and the command runs, because the
        // config points the test servers at localhost on this same port.
        val broker = KafkaBroker(host = "localhost", port = port, logDir = File(tmp, "kafka").path).also { it.start() }
        listOf("orders.yaml", "orders_examples/stock-ok.json", "orders_examples/stock-wrong.json").forEach { name ->
            File(tmp, name).apply { parentFile.mkdirs() }.writeText(javaClass.getResource("/scriptfixture/$name")!!.readText())
        }
        // The config names orders.yaml as the only test source, puts reports under the reports
        // directory and sends `test` to the broker as a kafka server.
        val config = File(tmp, "ralraro.yaml").apply {
            writeText("sources: [{provider: filesystem, test: [orders.yaml]}]\nreportDir: reports\n" +
                "test: {servers: [{host: 'localhost:$port', protocol: kafka}]}\n")
        }
        try {
            // The command finds its config only through this system property, so it is set before
            // execute and cleared in finally along with the other listed properties.
            System.setProperty("RALRARO_CONFIG", config.path)
            val exitCode = AsyncCommandRunner().commandLine().execute()

            // Exit code 1 is expected because one of the two examples fails.
            assertThat(exitCode).isEqualTo(1)
            val report = File(tmp, "reports/async/test/ctrf-report.json").readText()
            // STOCK_OK's first script is for windows only, so its second (no platform) runs and prints what it expects.
            assertThat(report).containsPattern("STOCK_OK\"[^}]*\"status\"\\s*:\\s*\"passed\"")
            assertThat(report).containsPattern("STOCK_WRONG\"[^}]*\"status\"\\s*:\\s*\"failed\"[^}]*SCRIPT hook did not pass")
        } finally {
            listOf("RALRARO_CONFIG", "RALRARO_KAFKA_EXAMPLES_DIR", "RALRARO_ASYNC_REPLY_TIMEOUT", "RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").forEach(System::clearProperty)
            broker.stop()
        }
    }
}
