package io.ralraro.kafka.mock

import io.ralraro.kafka.test.transformParametersMapToList
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.util.concurrent.Callable

/**
 * Starts KafkaMock.startInMemoryBroker with the stub specs of the config file; it runs until its API's
 * POST /_ralraro/stop (port: API_SERVER_PORT, default 9999) or until the process is ended.
 */
@Command(name = "kafka-mock", mixinStandardHelpOptions = true, description = ["Start the in-memory Kafka mock for the stub specs in the config file"])
class KafkaMockCommand : Callable<Int> {
    @Option(names = ["--kafkaHost"], description = ["Host the broker advertises (default: localhost)"])
    var kafkaHost = "localhost"

    @Option(names = ["--kafkaPort"], description = ["Broker port (default: 9092)"])
    var kafkaPort = 9092

    @Option(names = ["--kafkaLogDir"], description = ["Broker log directory, wiped on start (default: ./kafka-logs)"])
    var kafkaLogDir = "./kafka-logs"

    @Option(names = ["--parameters"], description = ["Channel parameter values, name=value1,value2 (repeatable); one set of topics per combination"])
    var parameters: Map<String, String> = emptyMap()

    override fun call(): Int {
        KafkaMock.startInMemoryBroker(kafkaHost, kafkaPort, kafkaLogDir, transformParametersMapToList(parameters.mapValues { it.value.split(",") }))
        Thread.currentThread().join()
        return 0
    }
}
