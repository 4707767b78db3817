/*
 * Sends and receives messages on an IBM MQ broker through the Jakarta JMS API, turning
 * MessageValue objects into JMS messages and back. Construction opens one publishing and one
 * subscribing connection. createClient publishes on a fresh session per call and wraps success or
 * failure in an AsyncResult with its duration. startListening starts a thread that attaches a JMS
 * listener and idles until interrupted, passing each message converted by toBrokerMessage to the
 * caller's callback. stop closes the tracked subscriber sessions, interrupts and joins the
 * threads, then closes both connections, so it belongs last.
 */
package io.ralraro.async.amqp

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.admin.IbmMqConnections
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageValue
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue
import jakarta.jms.BytesMessage
import jakarta.jms.Connection
import jakarta.jms.DeliveryMode
import jakarta.jms.Destination
import jakarta.jms.JMSException
import jakarta.jms.Message
import jakarta.jms.ObjectMessage
import jakarta.jms.Session
import jakarta.jms.TextMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.joda.time.Instant

/**
 * Publisher sessions live only for one send, while subscriber sessions stay open until stop closes
 * them.
 */
class IbmMqClient(
    endpoint: String,
    private val mode: ExecutionMode,
    private val resolver: Resolver,
    private val logging: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val brokerSettings: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.IBMMQ_PROTOCOL
) : AsyncClient {

    /**
     * Each side gets its own factory and config derived from clientSettings, which already works
     * here because its getter reads the constructor property brokerSettings.
     */
    private val publisherConnectionFactory = IbmMqConnections.createConnectionFactory(
        endpoint, IbmMqConnections.publisherConnectionConfig(clientSettings)
    )

    private val subscriberConnectionFactory = IbmMqConnections.createConnectionFactory(
        endpoint, IbmMqConnections.subscriberConnectionConfig(clientSettings)
    )

    private val publisherConnection: Connection = IbmMqConnections.createConnection(
        publisherConnectionFactory, IbmMqConnections.publisherConnectionConfig(clientSettings)
    )

    private val subscriberConnection: Connection = IbmMqConnections.createConnection(
        subscriberConnectionFactory, IbmMqConnections.subscriberConnectionConfig(clientSettings)
    )

    /**
     * Both lists are touched from the caller's thread and from subscriber threads, so each access
     * locks on the list itself; stop takes the thread lock first and the session lock inside it.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    private val subscriberSessions = mutableListOf<Session>()

    init {
        // Object messages are deserialized only for classes on IBM MQ's own allow-list; one set by the user is kept.
        System.getProperty("com.ibm.mq.jms.allowlist") ?: System.setProperty("com.ibm.mq.jms.allowlist", "java.lang.*,java.util.*")
        debugLogWithTag("IBM MQ Client initialized with endpoint: $endpoint", mode)
    }

    override val clientSettings: AsyncClientServerConfig
        get() = brokerSettings

    /**
     * The provider name always comes from the publisher connection's metadata, even on the
     * subscriber path; null metadata is logged as Unknown.
     */
    private fun logProviderName() {
        val metaData = publisherConnection.metaData
        val jmsProviderName = metaData?.jmsProviderName ?: "Unknown"
        consoleLogWithTag("Using IBM MQ broker via JMS provider: $jmsProviderName", mode)
    }

    /**
     * The given message is used, or one resolved from the operation when it is null. Any exception
     * from publishing, including the ContractException from publishMessage, becomes a Failure
     * result instead of propagating. Duration is in milliseconds from the start, e.g. start 1000
     * and end 1250 gives 250.
     */
    override fun createClient(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val startTime = Instant.now()
        val messageToSend = message ?: operation.resolveMessageValue(resolver)

        if (logging) {
            consoleLogWithTag("Sending a message to IBM MQ destination '${operation.channelAddress}':\n${messageToSend.toReport()}", mode)
        }

        return try {
            logProviderName()
            publishMessage(operation.channelAddress, messageToSend)
            AsyncResult(
                actualMessageResult = MessageResult.create(messageToSend, Result.Success(), protocol, operation.messagePattern),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // A null exception message is replaced so the failure always carries text.
            val errorMessage = e.message ?: "Some error occurred while sending the message"
            AsyncResult(
                actualMessageResult = MessageResult.create(messageToSend, Result.Failure(errorMessage), protocol),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * Blocks the caller until the subscriber releases the latch or ten seconds pass, then sleeps a
     * further configured delay before returning the running thread.
     */
    override fun startListening(
        subscriberThreadName: String,
        executionMode: ExecutionMode,
        destination: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the IBM MQ destination: '$destination'...", executionMode)

        val readyLatch = CountDownLatch(1)
        val subscriberThread = Thread {
            runSubscriber(destination, onMessage, readyLatch, executionMode)
        }.apply {
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e ->
                logUncaughtException(executionMode, t, e)
            }
            start()
        }

        // The result of await is ignored, so after a timeout the method goes on just as after a
        // ready signal.
        readyLatch.await(10, TimeUnit.SECONDS)
        Thread.sleep(timeoutConfig.timeToWaitForSubscriberToBeReady)

        // Recorded only after both waits; stop interrupts only threads present in this list when
        // it runs.
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    /**
     * Sessions are closed first, which also closes their consumers, then threads are interrupted
     * to break their sleep loop, then each is joined. A failure on one session or thread is
     * swallowed so the rest are still handled, and the connections are closed even when no
     * subscriber was ever started.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} IBM MQ subscriber thread(s)...", mode)

                synchronized(subscriberSessions) {
                    subscriberSessions.forEach {
                        runCatching {
                            it.close()
                        }
                    }
                    subscriberSessions.clear()
                }

                subscriberThreads.forEach {
                    runCatching {
                        it.interrupt()
                    }
                }

                subscriberThreads.forEach { thread ->
                    runCatching {
                        // join waits at most 2000 ms; a thread still alive afterwards is only
                        // logged, not forced to stop.
                        thread.join(2000)
                        if (thread.isAlive) {
                            debugLogWithTag("Warning: IBM MQ subscriber thread ${thread.name} did not terminate gracefully", mode)
                        }
                    }
                }

                subscriberThreads.clear()
                debugLogWithTag("IBM MQ subscriber threads shutdown complete", mode)
            }

            // Both closes share one try, subscriber first, so a JMSException from the first close
            // is logged and the publisher close is not reached.
            try {
                subscriberConnection.close()
                publisherConnection.close()
                debugLogWithTag("IBM MQ connections closed", mode)
            } catch( ex: JMSException) {
                debugLogWithTag("Error closing IBM MQ connections: ${ex.message}", mode)
            }
        }
    }

    /**
     * Non-transacted, auto-acknowledge session, closed in finally whatever happens. Producer
     * settings are read from producerProps as strings; persistent defaults to true when missing or
     * not a String, and any string other than a case-insensitive "true" gives non-persistent
     * delivery. Any failure is logged and rethrown as ContractException.
     */
    private fun publishMessage(destinationName: String, message: MessageValue) {
        val session = publisherConnection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        try {
            val destination = resolveDestination(session, destinationName)
            val producer = session.createProducer(destination)

            val persistent = clientSettings.clientOrDefault.producerProps["persistent"] as? String
            producer.deliveryMode = if (persistent?.toBoolean() ?: true) {
                DeliveryMode.PERSISTENT
            } else {
                DeliveryMode.NON_PERSISTENT
            }

            // Applied only when the value parses as an integer, and clamped to the JMS range 0 to
            // 9, e.g. "12" becomes 9 and "-3" becomes 0; an unparsable value keeps the provider
            // default.
            val priority = clientSettings.clientOrDefault.producerProps["priority"] as? String
            if (priority != null) {
                val priorityInt = priority.toIntOrNull()
                if (priorityInt != null) {
                    producer.priority = priorityInt.coerceIn(0, 9)
                }
            }

            // Passed through as milliseconds when it parses as a Long; otherwise the producer
            // keeps its default.
            val timeToLive = clientSettings.clientOrDefault.producerProps["time.to.live"] as? String
            if (timeToLive != null) {
                val ttl = timeToLive.toLongOrNull()
                if (ttl != null) {
                    producer.setTimeToLive(ttl)
                }
            }

            val jmsMessage = toJmsMessage(session, message)
            producer.send(jmsMessage)

            consoleLogWithTag("Message published successfully to IBM MQ destination '$destinationName'", mode)

            // Reached only after a successful send; on an exception the producer is left to the
            // session close in finally.
            producer.close()
        } catch (e: Exception) {
            val errorMsg = "Failed to send message to IBM MQ: ${e.message}"
            consoleLogWithTag(errorMsg, mode)
            throw ContractException(errorMsg.withTag(mode))
        } finally {
            session.close()
        }
    }

    /**
     * Compared case-insensitively, so "Topic" yields a topic; a missing value gives a queue and an
     * unrecognised one also falls back to a queue with a debug log.
     */
    private fun resolveDestination(session: Session, destinationName: String): Destination {
        val destinationType = (clientSettings.clientOrDefault.producerProps["destination.type"] as? String) ?: "queue"
        return when (destinationType.lowercase()) {
            "queue" -> session.createQueue(destinationName)
            "topic" -> session.createTopic(destinationName)
            else -> {
                debugLogWithTag("Unknown destination type: $destinationType. Defaulting to queue.", mode)
                session.createQueue(destinationName)
            }
        }
    }

    /**
     * The "messageType" header chooses the body form: "text" decodes the payload as UTF-8 into a
     * TextMessage, while "bytes", any other value or no header writes the raw bytes into a
     * BytesMessage.
     */
    private fun toJmsMessage(session: Session, message: MessageValue): Message {
        val payloadBytes = message.payloadAsBytes()
        val messageType = (message.headers["messageType"]?.toString()) ?: "bytes"

        val jmsMessage: Message = when (messageType.lowercase()) {
            "text" -> session.createTextMessage(String(payloadBytes, Charsets.UTF_8))
            "bytes" -> session.createBytesMessage().apply {
                writeBytes(payloadBytes)
            }
            else -> session.createBytesMessage().apply {
                writeBytes(payloadBytes)
            }
        }

        // messageType is skipped because it only chose the body form, the two JMS fields are set
        // directly as strings, and other keys become typed properties by runtime type, with any
        // other type stored as its toString, e.g. a Float 1.5f becomes the string "1.5".
        message.headers.forEach { (key, value) ->
            when (key) {
                "messageType" -> return@forEach
                "JMSCorrelationID" -> jmsMessage.jmsCorrelationID = value.toString()
                "JMSType" -> jmsMessage.jmsType = value.toString()
                else -> {
                    when (value) {
                        is String -> jmsMessage.setStringProperty(key, value)
                        is Int -> jmsMessage.setIntProperty(key, value)
                        is Long -> jmsMessage.setLongProperty(key, value)
                        is Double -> jmsMessage.setDoubleProperty(key, value)
                        is Boolean -> jmsMessage.setBooleanProperty(key, value)
                        else -> jmsMessage.setStringProperty(key, value.toString())
                    }
                }
            }
        }

        return jmsMessage
    }

    /**
     * Runs on the subscriber thread. The session is registered before anything else so stop can
     * close it. Consumer settings, including an optional JMS message selector, come from
     * consumerProps; unlike publishing, an unknown destination type falls back to a queue without
     * any log.
     */
    private fun consume(
        destinationName: String,
        onMessage: (MessageValue) -> Unit,
        latch: CountDownLatch
    ) {
        val session = subscriberConnection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        synchronized(subscriberSessions) {
            subscriberSessions.add(session)
        }

        val clientConfig = clientSettings.clientOrDefault.consumerProps
        val destinationType = (clientConfig["destination.type"] as? String) ?: "queue"
        val messageSelector = clientConfig["message.selector"] as? String

        try {
            val destination: Destination = when (destinationType.lowercase()) {
                "queue" -> session.createQueue(destinationName)
                "topic" -> session.createTopic(destinationName)
                else -> session.createQueue(destinationName)
            }

            val consumer = if (messageSelector != null) {
                session.createConsumer(destination, messageSelector)
            } else {
                session.createConsumer(destination)
            }

            logProviderName()
            // Releases the caller waiting in startListening once the consumer exists; the message
            // listener is attached just after.
            latch.countDown()

            consoleLogWithTag("Subscriber started listening to '$destinationName'", mode)

            // JMS delivers to this listener from the provider's own thread, so onMessage runs
            // there rather than on the subscriber thread.
            consumer.messageListener = jakarta.jms.MessageListener { message ->
                handleMessage(destinationName, onMessage, message)
            }

            // Keep the consumer alive until the subscriber thread is interrupted
            while (!Thread.currentThread().isInterrupted) {
                // An interrupt during sleep throws InterruptedException, which passes through the
                // catch below and is handled by runSubscriber; an interrupt between sleeps ends
                // the loop normally.
                Thread.sleep(100)
            }

            consumer.close()
        } catch (e: Exception) {
            consoleLogWithTag("Error in IBM MQ subscriber: ${e.message}", mode)
            throw e
        } finally {
            session.close()
        }
    }

    /**
     * Every JMS property is copied into headers; a failure while enumerating is ignored, so
     * headers read before it are kept and the remaining ones are lost. The body is then reduced to
     * bytes according to the message kind.
     */
    private fun toBrokerMessage(message: Message, destinationName: String): MessageValue {
        val headers = mutableMapOf<String, Any>()

        try {
            message.propertyNames.asSequence().forEach { propertyName ->
                val propertyString = propertyName as String
                headers[propertyString] = message.getObjectProperty(propertyString)
            }
        } catch (e: Throwable) {
            // Ignore property enumeration failures
        }

        val bodyBytes = when (message) {
            is TextMessage -> message.text.toByteArray(Charsets.UTF_8)
            is BytesMessage -> {
                // bodyLength is a Long narrowed to Int for the buffer; reset afterwards rewinds
                // the body so it can be read again.
                val bytes = ByteArray(message.bodyLength.toInt())
                message.readBytes(bytes)
                message.reset()
                bytes
            }
            is ObjectMessage -> {
                // Object bodies are serialized to JSON with a new Jackson mapper for each message;
                // a null object or any failure gives an empty body rather than failing the
                // message.
                try {
                    val objectData = message.getObject()
                    if (objectData != null) {
                        val mapper = ObjectMapper().registerKotlinModule()
                        val json = mapper.writeValueAsString(objectData)
                        debugLogWithTag("Converted ObjectMessage to JSON: $json", mode)
                        json.toByteArray(Charsets.UTF_8)
                    } else {
                        debugLogWithTag("ObjectMessage contains null object", mode)
                        ByteArray(0)
                    }
                } catch (e: Exception) {
                    consoleLogWithTag("Failed to extract object from ObjectMessage: ${e.message}", mode)
                    e.printStackTrace()
                    ByteArray(0)
                }
            }
            else -> {
                // Other JMS kinds, such as map or stream messages, arrive with an empty body and
                // only their headers.
                debugLogWithTag("Unsupported JMS message type: ${message.javaClass.simpleName}", mode)
                ByteArray(0)
            }
        }

        return MessageValue.create(
            destinationName,
            headers,
            BinaryValue(bodyBytes)
        )
    }

    /**
     * Every way out of consume releases the latch, so startListening does not wait the full ten
     * seconds on a failure. An interrupt, thrown directly or as the cause of another exception,
     * counts as a normal shutdown and is only debug-logged; any other error is reported on the
     * console and the thread ends.
     */
    private fun runSubscriber(
        destinationName: String,
        onMessage: (MessageValue) -> Unit,
        latch: CountDownLatch,
        executionMode: ExecutionMode
    ) {
        try {
            consume(destinationName, onMessage, latch)
        } catch(e: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
            latch.countDown()
        } catch(e: Throwable) {
            // Only the direct cause is checked: an interrupt wrapped one level deep counts as
            // shutdown, while deeper nesting is reported as an error.
            if(e.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", executionMode)
                latch.countDown()
                return
            }
            consoleLogWithTag("Failed to subscribe to the destination '$destinationName':${newLine}${e.message}", executionMode)
            consoleLogWithTag("Ensure that IBM MQ broker is running and accessible.", executionMode)
            latch.countDown()
            debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", executionMode)
        }
    }

    /**
     * Installed as each subscriber thread's handler; it only logs, so the thread still ends.
     */
    private fun logUncaughtException(executionMode: ExecutionMode, thread: Thread, throwable: Throwable) {
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${throwable.message}", executionMode)
    }

    /**
     * Conversion errors are logged and rethrown into the JMS listener call, so onMessage only ever
     * receives a converted message; exceptions from onMessage itself are not caught here.
     */
    private fun handleMessage(
        destinationName: String,
        onMessage: (MessageValue) -> Unit,
        message: Message
    ) {
        debugLogWithTag("Received IBM MQ JMS message: $message")
        val brokerMessage = try {
            toBrokerMessage(message, destinationName)
        } catch (e: Exception) {
            consoleLogWithTag("Error processing IBM MQ message: ${e.message}", mode)
            throw e
        }
        onMessage(brokerMessage)
    }
}
