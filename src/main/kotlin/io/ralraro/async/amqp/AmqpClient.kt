/*
 * Publishes and consumes AMQP messages over one broker connection that is opened when the client
 * is built. The constructor merges admin, consumer and producer settings and configures the
 * connection factory from the server URL, falling back to a connName value, before opening the
 * connection. createClient publishes one message on a short-lived channel and wraps the outcome
 * and elapsed time in an AsyncResult, turning any exception into a failure result. startListening
 * runs a consumer on its own thread and waits for it to report readiness; those threads and their
 * channels sit in shared lists guarded by synchronized blocks. stop closes the channels,
 * interrupts and joins the threads, then closes the connection, so it belongs at the end of the
 * client's use.
 */
package io.ralraro.async.amqp

import com.rabbitmq.client.AMQP
import com.rabbitmq.client.Channel
import com.rabbitmq.client.Connection
import com.rabbitmq.client.ConnectionFactory
import com.rabbitmq.client.DefaultConsumer
import com.rabbitmq.client.Envelope
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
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
import java.io.IOException
import java.net.URI
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.joda.time.Instant

/**
 * The broker connection is opened inside the constructor, so building an instance throws the
 * connection factory's exception when the broker cannot be reached.
 */
class AmqpClient(
    serverUrl: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val isVerbose: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientSettings: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.AMQP_PROTOCOL
) : AsyncClient {

    /**
     * One connection is shared by every publish and every subscriber. Nothing here reopens it, so
     * after stop() the instance cannot publish or subscribe again.
     */
    private val connection: Connection
    /**
     * Subscriber threads registered by startListening. Every access is inside
     * synchronized(threads), because stop() may run on a different thread.
     */
    private val threads: MutableList<Thread> = mutableListOf()
    /**
     * Consumer channels are added from subscriber threads in consume and closed from stop(), so
     * every access locks the list.
     */
    private val channels: MutableList<Channel> = mutableListOf()

    init {
        // Create connection factory and set up connection
        val factory = ConnectionFactory()
        // The settings are resolved before the factory is used. Credentials, vhost, timeout and
        // heartbeat from the merged map are applied after the URI, so they override it.
        applyConnectionSettings(factory, serverUrl, connectionSettings())

        // Establish connection
        connection = factory.newConnection()

        // The URL is redacted so that any user:password part never reaches the log.
        debugLogWithTag("AMQP Client initialized with endpoint: ${redactCredentials(serverUrl)}", executionMode)
    }

    /**
     * Called before each publish and once per subscriber after its queue setup, so the log shows
     * which broker handled the call.
     */
    private fun logConnection() {
        consoleLogWithTag("Using AMQP broker at: ${connection.address}:${connection.port}", executionMode)
    }

    override fun createClient(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        val startTime = Instant.now()
        // An explicitly passed message takes precedence; the operation's resolved value is only a
        // fallback.
        val msg = message ?: operation.resolveMessageValue(resolver)

        // Log attempt if verbose
        if (isVerbose) {
            consoleLogWithTag("Sending a message to AMQP exchange/queue '${operation.channelAddress}':\n${msg.toReport()}", executionMode)
        }

        // publish turns every failure into a ContractException. The catch below converts it into a
        // failed MessageResult rather than letting it reach the caller.
        return try {
            logConnection()
            publish(operation.channelAddress, msg)
            // Duration is measured from before the verbose log, so it includes logging and channel
            // creation as well as the publish itself.
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    msg,
                    Result.Success(),
                    protocol, operation.messagePattern
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // Some exceptions carry no message, and a failure result still needs a text.
            val errorMessage = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    msg,
                    Result.Failure(errorMessage),
                    protocol
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    override fun startListening(
        subscriberThreadName: String,
        mode: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the AMQP queue/exchange: '${topic}'...", mode)

        // The latch is counted down by consume once queue setup finishes, or by runSubscriber on
        // any error, so the wait below does not last the full timeout when setup fails.
        val latch = CountDownLatch(1)
        val thread = Thread {
            // The topic is passed on as the default queue, exchange and routing key.
            runSubscriber(topic, onMessage, latch, mode)
        }.apply {
            // The handler only logs. An exception escaping the subscriber thread ends that thread
            // without affecting the caller.
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
                logUncaughtException(mode, t, e)
            }
            start()
        }

        // Wait for thread to signal or timeout
        val startupTimeout = 10L
        // The boolean result of await is ignored. After 10 seconds startListening carries on
        // whether or not the subscriber became ready.
        latch.await(startupTimeout, TimeUnit.SECONDS)

        // Give extra time for subscriber to be ready
        Thread.sleep(timeoutConfig.timeToWaitForSubscriberToBeReady)

        // The thread is registered only after the startup waits. A stop() that runs during those
        // waits will not see this thread.
        synchronized(threads) {
            threads.add(thread)
        }

        return thread
    }

    /**
     * Each exit path counts the latch down. A second countDown after consume has already released
     * it has no effect, because the count is already zero.
     */
    private fun runSubscriber(queueName: String, onMessage: (MessageValue) -> Unit, latch: CountDownLatch, mode: ExecutionMode) {
        try {
            consume(queueName, onMessage, latch)
        } catch (e: InterruptedException) {
            debugLogWithTag(
                "The subscriber thread is interrupted. Shutting down the subscriber..",
                mode
            )
            latch.countDown()
        } catch (e: Throwable) {
            // An interrupt can arrive wrapped inside another exception, so its cause is checked
            // before the error is treated as a real subscription failure.
            if (e.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                latch.countDown()
            } else {
                consoleLogWithTag("Failed to subscribe to the queue/exchange '$queueName':$newLine${e.message}", mode)
                consoleLogWithTag("Ensure that AMQP broker is running and accessible.", mode)
                latch.countDown()
                debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
            }
        }
    }

    private fun logUncaughtException(
        mode: ExecutionMode,
        thread: Thread,
        e: Throwable
    ) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
    }

    /**
     * The order matters here. Closing the channels first makes channel.isOpen false in each
     * consume loop, so the threads can end even without the interrupt.
     */
    override fun stop() {
        synchronized(threads) {
            // Channels and threads are stopped only when at least one subscriber thread is
            // registered. The connection is closed in either case.
            if (threads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${threads.size} AMQP subscriber thread(s)...", executionMode)

                // Close all channels first
                synchronized(channels) {
                    // Errors from close are swallowed by runCatching so that one bad channel does
                    // not stop the others from closing.
                    channels.forEach { channel ->
                        runCatching {
                            if (channel.isOpen) {
                                channel.close()
                            }
                        }
                    }
                    channels.clear()
                }

                // Interrupt all threads
                threads.forEach { thread ->
                    runCatching { thread.interrupt() }
                }

                // Wait for threads to terminate gracefully
                threads.forEach { thread ->
                    runCatching {
                        // Each thread gets up to 2 seconds to finish. With three subscribers,
                        // stop() can therefore block for about 6 seconds.
                        thread.join(2000)
                        if (thread.isAlive) {
                            debugLogWithTag("Warning: AMQP subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                        }
                    }
                }

                // The thread is cleared even when a thread is still alive; that thread is no
                // longer tracked.
                threads.clear()
                debugLogWithTag("AMQP subscriber threads shutdown complete", executionMode)
            }

            // Close connection
            try {
                // The connection is closed even when no subscriber was ever started, so
                // publish-only clients are also released.
                if (connection.isOpen) {
                    connection.close()
                    debugLogWithTag("AMQP connection closed", executionMode)
                }
            } catch (e: IOException) {
                debugLogWithTag("Error closing AMQP connection: ${e.message}", executionMode)
            }
        }
    }

    /**
     * Each message gets its own channel. The use block closes it after basicPublish, and also when
     * an exception is thrown.
     */
    private fun publish(queueName: String, message: MessageValue) {
        connection.createChannel().use { channel ->
            try {
                // Convert MessageValue to bytes
                val messageBytes = message.payloadAsBytes()

                // Create message properties (headers/metadata)
                val propsBuilder = AMQP.BasicProperties.Builder()

                // Set content type from message headers, with a binary default
                propsBuilder.contentType(message.headers["contentType"]?.toString() ?: "application/octet-stream")

                // Set common properties if available in headers
                message.headers["messageId"]?.toString()?.let {
                    // Only headers that are present become AMQP properties; toString() lets
                    // non-string header values through.
                    propsBuilder.messageId(it)
                }

                message.headers["correlationId"]?.toString()?.let {
                    propsBuilder.correlationId(it)
                }

                // Set the current time as timestamp
                propsBuilder.timestamp(Date())

                // Set persistence from publisher settings
                val persistent = (clientSettings.clientOrDefault.producerProps["persistent"] as? String)?.toBoolean() ?: true
                // The "persistent" setting counts only when it is a String. Absent or non-string
                // values give true. "TRUE" parses as true and any other text, such as "yes",
                // parses as false, which gives delivery mode 1.
                propsBuilder.deliveryMode(if (persistent) 2 else 1)  // 2=persistent, 1=non-persistent

                // Add any remaining headers (custom metadata)
                val customHeaders = message.headers.filterKeys {
                    // These three keys are already mapped to dedicated AMQP properties, so they
                    // are left out of the custom headers table.
                    !setOf("contentType", "messageId", "correlationId").contains(it)
                }.mapValues { it.value }
                // The headers property is set only when something remains. An empty map leaves it
                // null on the message.
                if (customHeaders.isNotEmpty()) {
                    propsBuilder.headers(customHeaders)
                }

                // Build final properties
                val properties = propsBuilder.build()

                // Routing key and exchange from publisher settings, defaulting to the queue name
                val routingKey = clientSettings.clientOrDefault.producerProps["routing.key"] as? String ?: queueName
                // With no producer settings, the exchange and the routing key both equal the
                // channel address. For example, "orders" publishes to exchange "orders" with
                // routing key "orders".
                val exchange = clientSettings.clientOrDefault.producerProps["exchange"] as? String ?: queueName

                // Publish the message
               channel.basicPublish(exchange, routingKey, properties, messageBytes)

                consoleLogWithTag("Message published successfully to exchange '$exchange' with routing key '$routingKey'", executionMode)

            } catch (e: Exception) {
                val errorMsg = "Failed to send message to AMQP: ${e.message}"
                consoleLogWithTag(errorMsg, executionMode)
                // Rethrown so that createClient records a failure. The use block still closes the
                // channel first.
                throw ContractException(errorMsg.withTag(executionMode))
            }
        }
    }

    /**
     * Runs on the subscriber thread and blocks until the channel closes or the thread is
     * interrupted.
     */
    private fun consume(queueName: String, onMessage: (MessageValue) -> Unit, latch: CountDownLatch) {
        val channel = connection.createChannel()
        // Registered at once so that stop() can close this channel from another thread, which ends
        // the wait loop below.
        synchronized(channels) { channels.add(channel) }

        val consumerSettings = clientSettings.clientOrDefault.consumerProps
        // Queue, exchange and routing key all fall back to the topic, so by default the bind step
        // further down is skipped.
        val queue = (consumerSettings["queue"] as? String) ?: queueName
        val exchange = (consumerSettings["exchange"] as? String) ?: queueName
        val routingKey = (consumerSettings["routing.key"] as? String) ?: queueName
        // Auto-ack defaults to true, and in that case handleDelivery neither acks nor nacks.
        val autoAck = (consumerSettings["auto.ack"] as? String)?.toBoolean() ?: true
        // A non-numeric value such as "abc" yields null and falls back to a prefetch of 1.
        val prefetch = (consumerSettings["prefetch.count"] as? String)?.toIntOrNull() ?: 1

        try {
            // Set QoS for consumer
            channel.basicQos(prefetch)

            // Passive-or-declare for available/durable queue
            val durable = (clientSettings.adminProps["durable"] as? String)?.toBoolean() ?: true
            // Durability and auto-delete are read from the admin settings, not from the consumer
            // settings.
            val autoDelete = (clientSettings.adminProps["auto.delete"] as? String)?.toBoolean() ?: false
            try {
                // Checked on a separate channel, since a failed passive declare closes the channel it runs on
                connection.createChannel().use { it.queueDeclarePassive(queue) }
            } catch (e: IOException) {
                // queue does not exist -> declare
                channel.queueDeclare(queue, durable, false, autoDelete, null)
                // The queue is declared on the consumer channel itself, which stays open because
                // the passive check failed on a different channel.
                debugLogWithTag("Queue '$queue' created", executionMode)
            }

            // Optional binding from exchange to queue if provided
            if (exchange.isNotBlank() && exchange != queue) {
                try {
                    // On a separate channel, since a failed bind closes the channel it runs on
                    connection.createChannel().use { it.queueBind(queue, exchange, routingKey) }
                    debugLogWithTag("Queue '$queue' bound to exchange '$exchange' with routing key '$routingKey'", executionMode)
                } catch (e: IOException) {
                    // A failed bind is logged and consumption continues. The queue still receives
                    // whatever reaches it directly.
                    debugLogWithTag("Failed to bind queue to exchange: ${e.message}", executionMode)
                    // Not fatal for consumption
                }
            }

            logConnection()
            // The latch is released before basicConsume registers the consumer. The extra sleep in
            // startListening is what gives that call time to run.
            latch.countDown()

            consoleLogWithTag("Subscriber started listening to '$queue'", executionMode)

            // Create consumer
            val consumer = object : DefaultConsumer(channel) {
                // The RabbitMQ client calls this on its own dispatch thread, not on the subscriber
                // thread, so onMessage runs on that dispatch thread.
                override fun handleDelivery(
                    consumerTag: String,
                    envelope: Envelope,
                    properties: AMQP.BasicProperties,
                    body: ByteArray
                ) {
                    try {
                        // Create headers map from AMQP properties
                        val headers = mutableMapOf<String, Any>()

                        // Add standard properties to headers
                        properties.contentType?.let { headers["contentType"] = it }
                        // The same keys that publish reads are filled here, so the headers keep
                        // their names across a send and receive round trip.
                        properties.messageId?.let { headers["messageId"] = it }
                        properties.correlationId?.let { headers["correlationId"] = it }
                        // The timestamp is stored as epoch milliseconds rather than as a Date.
                        properties.timestamp?.let { headers["timestamp"] = it.time }

                        // Add custom headers if present
                        properties.headers?.forEach { (key, value) ->
                            headers[key] = value
                        }

                        // Create MessageValue
                        val messageValue = MessageValue.create(
                            topic = queue,
                            headers = headers,
                            payload = BinaryValue(body)
                        )

                        // Deliver the message
                        onMessage(messageValue)

                        // Acknowledge if manual mode
                        if (!autoAck) {
                            // Acknowledges only this delivery (multiple=false), and only after
                            // onMessage has returned normally.
                            channel.basicAck(envelope.deliveryTag, false)
                        }

                    } catch (e: Exception) {
                        consoleLogWithTag("Error processing AMQP message: ${e.message}", executionMode)
                        // Negative acknowledge to requeue if manual mode
                        if (!autoAck) {
                            // requeue=true puts the message back on the queue, so it can be
                            // delivered again, including to this same consumer.
                            channel.basicNack(envelope.deliveryTag, false, true)
                        }
                    }
                }
            }

            // Start consuming
            channel.basicConsume(queue, autoAck, consumer)

            // Keep thread alive until interrupted or the channel closes
            while (channel.isOpen && !Thread.currentThread().isInterrupted) {
                // The loop polls every 100 ms. If the thread is interrupted during sleep, an
                // InterruptedException is thrown, which runSubscriber treats as a shutdown.
                Thread.sleep(100)
            }

        } catch (e: Exception) {
            consoleLogWithTag("Error in AMQP subscriber: ${e.message}", executionMode)
            // Rethrown so that runSubscriber decides between an interrupt and a real failure and
            // releases the latch.
            throw e
        } finally {
            // The channel stays in the channels list after this close, and stop() skips it because
            // it checks isOpen.
            if (channel.isOpen) {
                channel.close()
            }
        }
    }

    // Admin, consumer and publisher settings merged, later ones taking precedence
    private fun connectionSettings(): Map<String, Any> =
        clientSettings.adminProps + clientSettings.clientOrDefault.consumerProps + clientSettings.clientOrDefault.producerProps

    /**
     * The fallback chain is: the plain URI parse first, then connName, which overrides the host
     * and port taken from the URI.
     */
    private fun applyConnectionSettings(factory: ConnectionFactory, uri: String, settings: Map<String, Any>) {
        // setUri is tried first. When the URI is blank or rejected, host and port come from a
        // plain URI parse and then from connName, so connName wins over the URI. User name,
        // password and virtual host from the settings override whatever the URI carried, in either
        // case.
        // A scheme-less "host:port" (as the mock's localhost config writes it) is taken as amqp://
        val uriApplied = uri.isNotBlank() && runCatching { factory.setUri(if ("://" in uri) uri else "amqp://$uri") }
            .fold(
                onSuccess = { true },
                onFailure = {
                    consoleLogWithTag("Invalid AMQP URI: ${redactCredentials(uri)}. Error: ${it.message}. Using fallback configuration.", executionMode)
                    false
                }
            )

        // setUri may have set some fields before it failed; the fallback overwrites only the host
        // and port it can parse.
        if (!uriApplied) {
            applyUri(factory, uri)
            applyHostAndPort(factory, settings["connName"]?.toString())
        }

        // A blank user name or virtual host is ignored, but a password is applied even when it is
        // blank.
        settings["username"]?.toString()?.takeIf { it.isNotBlank() }?.let { factory.username = it }
        settings["password"]?.toString()?.let { factory.password = it }
        settings["virtualHost"]?.toString()?.takeIf { it.isNotBlank() }?.let { factory.virtualHost = it }

        // Non-numeric values are skipped. The factory reads connectionTimeout in milliseconds and
        // requestedHeartbeat in seconds.
        settings["connection.timeout"]?.toString()?.toIntOrNull()?.let { factory.connectionTimeout = it }
        settings["requested.heartbeat"]?.toString()?.toIntOrNull()?.let { factory.requestedHeartbeat = it }
    }

    // Hides any user info (user name and password) in a URI before it is logged
    private fun redactCredentials(uri: String): String = uri.replace(Regex("//[^/@]*@"), "//***@")

    /**
     * Takes only the host and port from the URI. A missing port parses as -1, so the factory's
     * default port is kept.
     */
    private fun applyUri(factory: ConnectionFactory, uri: String) {
        if (uri.isBlank()) return
        // A URI that cannot be parsed leaves the factory unchanged instead of throwing.
        val parsed = runCatching { URI(uri) }.getOrNull() ?: return
        parsed.host?.takeIf { it.isNotBlank() }?.let { factory.host = it }
        if (parsed.port > 0) factory.port = parsed.port
    }

    /**
     * Expects "host(port)". A value such as "broker" without parentheses does not match and
     * changes nothing.
     */
    private fun applyHostAndPort(factory: ConnectionFactory, connName: String?) {
        // e.g. "host(5672)"
        val s = connName?.trim() ?: return
        if (s.isBlank()) return
        // The greedy host group means "a(1)(2)" yields host "a(1)" and port 2.
        val regex = "^(.+)\\((\\d+)\\)$".toRegex()
        val m = regex.matchEntire(s) ?: return
        val host = m.groupValues[1].trim()
        // A digit run that overflows Int, such as "99999999999", gives null, and then neither the
        // host nor the port is set.
        val port = m.groupValues[2].toIntOrNull()
        if (port != null && host.isNotBlank()) {
            factory.host = host
            factory.port = port
        }
    }
}
