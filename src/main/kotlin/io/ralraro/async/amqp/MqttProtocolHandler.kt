/*
 * Publishes to and subscribes on MQTT topics through one Eclipse Paho client, which the
 * constructor connects; if the broker cannot be reached, construction fails with a
 * ContractException. createClient sends one message through sendMessage and wraps the outcome,
 * success or failure, in an AsyncResult with the elapsed milliseconds. startListening runs each
 * subscription on its own thread, going through runSubscriber and then startSubscriber; that
 * thread subscribes, releases a latch the caller waits on, and then idles until it is interrupted
 * or the client disconnects. The threads are collected in subscriberThreads, and stop interrupts
 * and joins them before disconnecting and closing the shared client.
 */
package io.ralraro.async.amqp

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageValue
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.joda.time.Instant
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * verbose only decides whether createClient logs the outgoing message report, and brokerUri is
 * read once in init and not kept as a property.
 */
class MqttProtocolHandler(
    brokerUri: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val protocolConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.MQTT_PROTOCOL,
) : AsyncClient {

    override val clientSettings: AsyncClientServerConfig get() = protocolConfig

    /**
     * Every read and write of this list happens inside synchronized(subscriberThreads).
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Created and connected once in init, then shared by publishing, every subscriber thread and
     * stop.
     */
    private val mqttClient: MqttClient

    init {
        // A random UUID makes the client id unique per handler, because an MQTT broker drops an
        // existing session when another client connects with the same id.
        val clientId = "ralraro-${executionMode.name}-${UUID.randomUUID()}"
        // A blank or whitespace-only brokerUri falls back to a local broker on the default plain
        // MQTT port.
        val serverUri = brokerUri.ifBlank { "tcp://localhost:1883" }

        // MemoryPersistence keeps in-flight QoS state in memory only, so it is lost when the
        // process exits.
        mqttClient = MqttClient(serverUri, clientId, MemoryPersistence())

        val options = MqttConnectOptions()
        // Options are read from adminProps as strings: clean.session = "false" gives false, while
        // a Boolean false stored directly fails the as? String cast and yields the default true.
        val credentials = clientSettings.adminProps

        // Apply connection options; missing or non-string values fall back to the defaults
        options.isCleanSession = (credentials["clean.session"] as? String)?.toBoolean() ?: true
        options.isAutomaticReconnect = (credentials["automatic.reconnect"] as? String)?.toBoolean() ?: true
        // Non-numeric values fall back too: connection.timeout = "abc" makes toIntOrNull return
        // null, so 30 is used.
        options.connectionTimeout = (credentials["connection.timeout"] as? String)?.toIntOrNull() ?: 30
        options.keepAliveInterval = (credentials["keep.alive.interval"] as? String)?.toIntOrNull() ?: 60
        
        // Authentication credentials
        (credentials["username"] as? String)?.let { username ->
            options.userName = username
            (credentials["password"] as? String)?.let { password ->
                options.password = password.toCharArray()
            }
        }

        // Connecting here means a handler either exists connected or its construction throws, and
        // no later step connects it.
        try {
            mqttClient.connect(options)
            debugLogWithTag("MQTT Client initialized and connected to: $serverUri", executionMode)
        } catch (e: Exception) {
            consoleLogWithTag("Failed to connect to MQTT broker: ${e.message}", executionMode)
            throw ContractException("Failed to initialize MQTT client: ${e.message}".withTag(executionMode))
        }
    }

    private fun logBrokerUri() {
        consoleLogWithTag("Using MQTT broker at: ${mqttClient.serverURI}", executionMode)
    }

    /**
     * Uses the given message or, when it is null, one resolved from the operation; a send error
     * does not propagate but becomes a Failure result that carries the exception message.
     */
    override fun createClient(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        val beforeTime = Instant.now()
        val messageToSend = message ?: operation.resolveMessageValue(resolver)
        
        if (verbose) {
            consoleLogWithTag(
                "Sending a message to MQTT topic '${operation.channelAddress}':\n${
                    messageToSend.toReport()
                }",
                executionMode
            )
        }

        return try {
            logBrokerUri()
            
            // sendMessage throws a ContractException on any failure, which lands in the catch
            // below.
            sendMessage(operation.channelAddress, messageToSend)
            
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageToSend,
                    result = Result.Success(),
                    protocol = AsyncProtocol.MQTT_PROTOCOL,
                    pattern = operation.messagePattern
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - beforeTime.millis
            )
        } catch (e: Exception) {
            // Unlike the success result, this one is built without the operation's messagePattern.
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageToSend,
                    result = Result.Failure(e.message ?: "Some error occurred while sending the message"),
                    protocol = AsyncProtocol.MQTT_PROTOCOL
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - beforeTime.millis
            )
        }
    }

    /**
     * Blocks the caller until the subscriber signals or 10 seconds pass, then sleeps for
     * timeToWaitForSubscriberToBeReady before returning the running thread.
     */
    override fun startListening(
        subscriberThreadName: String,
        executionMode: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the MQTT topic: '$topic'...", executionMode)

        // One count: runSubscriber and startSubscriber count it down on success and on every
        // failure path, so the wait below ends early either way; an extra countDown at zero has no
        // effect.
        val countDownLatch = CountDownLatch(1)

        val subscriberThread = Thread({
            runSubscriber(
                topic,
                onMessage,
                countDownLatch,
                executionMode
            )
        }).also { thread ->
            thread.setUncaughtExceptionHandler { t, e -> handleUncaughtException(executionMode, t, e) }
            // The handler set just above logs any throwable that escapes the thread's body.
            thread.start()
        }

        // The boolean result of await is ignored, so a subscriber that has not signalled within 10
        // seconds is still registered and returned.
        countDownLatch.await(10, TimeUnit.SECONDS)

        Thread.sleep(timeoutConfig.timeToWaitForSubscriberToBeReady)

        // Registration is what lets stop find and interrupt this thread later.
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    /**
     * Once a stop has cleared the threads and disconnected the client, the early return makes
     * later calls do nothing.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isEmpty() && !mqttClient.isConnected) return

            debugLogWithTag("Shutting down ${subscriberThreads.size} MQTT subscriber thread(s)...", executionMode)

            // A snapshot is iterated so the list can be cleared afterwards without affecting the
            // loops.
            val threads = subscriberThreads.toList()

            // All threads are interrupted before any join, so they wind down at the same time
            // instead of one after another.
            threads.forEach { thread ->
                runCatching { thread.interrupt() }
            }

            threads.forEach { thread ->
                runCatching {
                    // Waits at most 2000 ms per thread; a subscriber idles in 100 ms sleeps, so an
                    // interrupt normally ends it well within that.
                    thread.join(2000)
                    if (thread.isAlive) {
                        debugLogWithTag("Warning: MQTT subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                    }
                }
            }

            subscriberThreads.clear()
            debugLogWithTag("MQTT subscriber threads shutdown complete", executionMode)
            
            try {
                // Disconnect comes before close because Paho's close refuses a connected client;
                // if disconnect throws, close is skipped and the error is only logged.
                if (mqttClient.isConnected) {
                    mqttClient.disconnect()
                    mqttClient.close()
                    debugLogWithTag("MQTT client disconnected and closed", executionMode)
                }
            } catch (exception: Exception) {
                debugLogWithTag("Error disconnecting MQTT client: ${exception.message}", executionMode)
            }
        }
    }

    private fun sendMessage(topic: String, message: MessageValue) {
        try {
            // Checked first, so a disconnected client, as after stop, fails with a clear message.
            if (!mqttClient.isConnected) {
                throw ContractException("MQTT client is not connected".withTag(executionMode))
            }

            val mqttMessage = MqttMessage()
            // Only the payload bytes are sent, since an MQTT 3 message carries just a payload, a
            // QoS and a retained flag.
            mqttMessage.payload = message.payloadAsBytes()

            // Apply QoS setting; default to QoS 1 (at least once delivery) if not specified
            val qos = (protocolConfig.clientOrDefault.producerProps["qos"] as? String)?.toIntOrNull() ?: 1
            // "2" gives QoS 2, while "x" or an absent key gives 1; Paho's setQos rejects values
            // outside 0 to 2 with an IllegalArgumentException, which the catch below turns into a
            // ContractException.
            mqttMessage.qos = qos

            // Apply retained flag if specified; default to false
            val retained = (protocolConfig.clientOrDefault.producerProps["retained"] as? String)?.toBoolean() ?: false
            // Only the string "true", in any case, sets retained; "yes" gives false.
            mqttMessage.isRetained = retained

            // MqttClient.publish blocks until delivery completes for the chosen QoS, so the
            // success log follows the broker's acknowledgement at QoS 1 or 2.
            mqttClient.publish(topic, mqttMessage)
            consoleLogWithTag("Message published successfully to topic '$topic' (QoS: $qos, Retained: $retained)", executionMode)
        } catch (e: Exception) {
            val error = "Failed to send message to MQTT topic '$topic': ${e.message}"
            consoleLogWithTag(error, executionMode)
            // Each failure, including the not-connected check, is logged once and rethrown with
            // the same text, which createClient then reports as a Failure.
            throw ContractException(error.withTag(executionMode))
        }
    }

    /**
     * Runs on the subscriber thread and returns only on interrupt, disconnect or error; this
     * blocking keeps alive the thread that stop interrupts.
     */
    private fun startSubscriber(
        topic: String,
        onMessage: (MessageValue) -> Unit,
        countDownLatch: CountDownLatch
    ) {
        if (!mqttClient.isConnected) {
            throw ContractException("MQTT client is not connected".withTag(executionMode))
        }

        // Get QoS configuration from protocol settings; default to QoS 1 (at least once delivery)
        val qos = (protocolConfig.clientOrDefault.consumerProps["qos"] as? String)?.toIntOrNull() ?: 1

        // The inner catch order matters: InterruptedException must be caught before the general
        // Exception branch, or shutdown would be reported as a subscribe error.
        try {
            // Subscribe with a listener of its own, so each topic's messages reach this onMessage
            // even when the client serves several topics
            mqttClient.subscribe(topic, qos, SubscriberCallback(onMessage)::messageArrived)
            
            // Signal that the subscriber is ready to receive messages
            countDownLatch.countDown()

            consoleLogWithTag("Subscriber started listening to '$topic' (QoS: $qos)", executionMode)

            // Thread.sleep throws InterruptedException when the thread is interrupted, and the
            // loop also ends quietly once the client disconnects, as after stop.
            while (!Thread.currentThread().isInterrupted && mqttClient.isConnected) {
                Thread.sleep(100)
            }
        } catch (e: InterruptedException) {
            debugLogWithTag("MQTT subscriber interrupted", executionMode)
            // Rethrown unwrapped so runSubscriber's InterruptedException branch treats it as a
            // normal shutdown.
            throw e
        } catch (e: Exception) {
            val error = "Error subscribing to MQTT topic '$topic': ${e.message}"
            consoleLogWithTag(error, executionMode)
            throw ContractException(error.withTag(executionMode))
        }
    }

    /**
     * Inner so its methods log with the handler's executionMode; subscribe receives only its
     * messageArrived as the topic listener.
     */
    private inner class SubscriberCallback(private val onMessage: (MessageValue) -> Unit) : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            debugLogWithTag("MQTT connection lost: ${cause?.message}", executionMode)
        }

        /**
         * Payload bytes become a BinaryValue with no headers; exceptions from onMessage are logged
         * and swallowed so they never reach Paho, which shuts the client down when a listener
         * throws.
         */
        override fun messageArrived(topic: String, message: MqttMessage) {
            try {
                // Create message value from MQTT message
                val messageValue = MessageValue.create(
                    topic = topic,
                    headers = emptyMap(),
                    payload = BinaryValue(message.payload)
                )
                
                // Invoke the provided callback with the received message
                onMessage(messageValue)
            } catch (e: Exception) {
                consoleLogWithTag("Error processing MQTT message: ${e.message}", executionMode)
            }
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            debugLogWithTag("MQTT message delivery complete", executionMode)
        }
    }

    /**
     * Turns every outcome of startSubscriber into a log and a latch release, so a failed
     * subscription releases startListening at once instead of after 10 seconds.
     */
    private fun runSubscriber(
        topic: String,
        onMessage: (MessageValue) -> Unit,
        countDownLatch: CountDownLatch,
        mode: ExecutionMode
    ) {
        try {
            startSubscriber(
                topic,
                onMessage,
                countDownLatch
            )
        } catch (e: InterruptedException) {
            debugLogWithTag(
                "The subscriber thread is interrupted. Shutting down the subscriber..",
                mode
            )
            countDownLatch.countDown()
        } catch (e: Throwable) {
            // A throwable whose cause is an InterruptedException is also treated as a shutdown,
            // without the broker hints below.
            if (e.cause is InterruptedException) {
                debugLogWithTag(
                    "The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}",
                    mode
                )
                countDownLatch.countDown()
                return
            }
            // Any other failure, such as the not-connected ContractException, is reported with a
            // hint to check the broker.
            consoleLogWithTag("Failed to subscribe to the topic '${topic}':${newLine}${e.message}", mode)
            consoleLogWithTag("Ensure that MQTT broker is running and accessible.", mode)
            countDownLatch.countDown()
            debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
        }
    }

    /**
     * Only logs; the thread has already finished its body when the JVM calls this.
     */
    private fun handleUncaughtException(mode: ExecutionMode, thread: Thread, e: Throwable) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
    }
}
