/*
 * Publishes messages to a JMS broker and runs background subscribers that pass received messages
 * to a handler. One Connection, built at construction from the endpoint and client settings, is
 * shared by everything. createClient opens a short-lived session for each publish, configures a
 * producer from producerProps and turns the MessageValue into a text or bytes message.
 * startListening starts a thread that opens its own session and consumer and records the session
 * so stop can close it; each received message is converted back into a MessageValue before it
 * reaches the handler. stop closes the sessions, interrupts and joins the subscriber threads, then
 * closes the connection, so it must be the last call on the client.
 */
package io.ralraro.async.amqp

import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.admin.JmsAdminClient.JmsConnections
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
import jakarta.jms.ConnectionFactory
import jakarta.jms.DeliveryMode
import jakarta.jms.Destination
import jakarta.jms.JMSException
import jakarta.jms.Message
import jakarta.jms.MessageConsumer
import jakarta.jms.MessageListener
import jakarta.jms.ObjectMessage
import jakarta.jms.Session
import jakarta.jms.TextMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.joda.time.Instant

class JmsClient(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val protocolConfig: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.JMS_PROTOCOL
) : AsyncClient {

    /**
     * clientSettings is a getter over the constructor property protocolConfig, so it is already
     * usable here even though it is declared below these initializers.
     */
    private val connectionFactory: ConnectionFactory = JmsConnections.createConnectionFactory(endpoint, clientSettings)
    private val connection: Connection = JmsConnections.createConnection(connectionFactory, clientSettings)
    /**
     * Both lists are touched by the caller's thread and by subscriber threads, so every access
     * goes through a synchronized block on the list itself.
     */
    private val subscriberThreads: MutableList<Thread> = mutableListOf()
    private val sessions: MutableList<Session> = mutableListOf()

    init {
        debugLogWithTag("JMS Client initialized with endpoint: $endpoint", executionMode)
    }

    override val clientSettings: AsyncClientServerConfig
        get() = protocolConfig

    /**
     * Reading metaData can throw JMSException; both callers run it inside their try blocks, so a
     * broker failure here becomes a failed publish or a failed subscription.
     */
    private fun logBrokerName() {
        val metaData = connection.metaData
        val broker = metaData?.jmsProviderName ?: "Unknown"
        consoleLogWithTag("Using JMS broker at: $broker", executionMode)
    }

    override fun createClient(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?
    ): AsyncResult {
        // Taken before the message is resolved, so the reported duration includes resolution as
        // well as the send.
        val startTime = Instant.now()
        // An explicit message wins; otherwise it is resolved from the operation. This line is
        // outside the try, so resolution errors reach the caller instead of becoming a Failure
        // result.
        val messageValue = message ?: operation.resolveMessageValue(resolver)
        
        if (verbose) {
            consoleLogWithTag(
                "Sending a message to JMS destination '${operation.channelAddress}':\n${messageValue.toReport()}",
                executionMode
            )
        }

        // Any exception from publish, including the ContractException it throws, is turned into a
        // Failure result instead of being rethrown.
        return try {
            logBrokerName()
            
            // Publish the message
            publish(destinationName = operation.channelAddress, message = messageValue)
            
            val endTime = Instant.now()
            // Milliseconds between the two instants, e.g. start 1000 and end 1042 gives a duration
            // of 42.
            val responseTime = endTime.millis - startTime.millis

            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageValue,
                    result = Result.Success(),
                    protocol = AsyncProtocol.JMS_PROTOCOL,
                    pattern = operation.messagePattern
                ),
                operationExchange = exchange,
                duration = responseTime
            )
        } catch (e: Exception) {
            val endTime = Instant.now()
            val responseTime = endTime.millis - startTime.millis
            
            AsyncResult(
                actualMessageResult = MessageResult.create(
                    message = messageValue,
                    result = Result.Failure(e.message ?: "Some error occurred while sending the message"),
                    protocol = AsyncProtocol.JMS_PROTOCOL
                ),
                operationExchange = exchange,
                duration = responseTime
            )
        }
    }

    override fun startListening(
        subscriberThreadName: String,
        mode: ExecutionMode,
        destination: String,
        handler: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to the JMS destination: '$destination'...", mode)

        // Released by runSubscriber once the consumer exists, or by runSubscriberThread when
        // subscribing fails, so the wait below usually ends early.
        val startup = CountDownLatch(1)
        val subscriberThread = Thread { runSubscriberThread(destination, handler, startup, mode) }

        subscriberThread.setUncaughtExceptionHandler { thread, e ->
            logUncaughtException(mode, thread, e)
        }

        subscriberThread.start()

        // Wait for the subscriber to signal readiness or time out before proceeding
        startup.await(10, TimeUnit.SECONDS)
        // The await result is ignored, so after 10 seconds this continues even if the subscriber
        // never signalled. The latch is released before the message listener is attached, and this
        // fixed pause is what leaves room for that step.
        Thread.sleep(timeoutConfig.timeToWaitForSubscriberToBeReady)
        
        synchronized(subscriberThreads) {
            // The thread is recorded only after the waits above, so a stop running during that
            // window does not interrupt or join it.
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    /**
     * Sessions are closed before threads are interrupted, and each step is wrapped in runCatching
     * so one failing session or thread does not stop the rest from being handled.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} JMS subscriber thread(s)...", executionMode)
                
                // First close all sessions
                synchronized(sessions) {
                    sessions.forEach { session ->
                        runCatching { session.close() }
                    }
                    sessions.clear()
                }
                
                // Then interrupt all threads
                subscriberThreads.forEach { thread ->
                    runCatching { thread.interrupt() }
                }
                
                // Wait for threads to terminate
                subscriberThreads.forEach { thread ->
                    runCatching { 
                        // Each join is bounded, so three stuck threads can delay stop by up to
                        // about 6 seconds before their warnings are logged.
                        thread.join(2000) // Wait up to 2 seconds for graceful shutdown
                        if (thread.isAlive) {
                            debugLogWithTag("Warning: JMS subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                        }
                    }
                }
                subscriberThreads.clear()
                debugLogWithTag("JMS subscriber threads shutdown complete", executionMode)
            }

            // Close the connection, also when the client only published
            try {
                // Runs even when no subscriber was ever started, so a publish-only client still
                // releases its connection.
                connection.close()
                debugLogWithTag("JMS connection closed", executionMode)
            } catch (e: JMSException) {
                debugLogWithTag("Error closing JMS connection: ${e.message}", executionMode)
            }
        }
    }

    private fun publish(destinationName: String, message: MessageValue) {
        // Non-transacted and auto-acknowledged; this session lives only for one publish and is
        // closed in the finally block even when the send fails.
        val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        try {
            val destination = createDestination(session, destinationName)
            // Producer settings are applied only when their values are Strings. priority is
            // clamped to 0..9, so "12" becomes 9 and "-1" becomes 0, and a non-numeric priority or
            // time.to.live is skipped.
            val producer = session.createProducer(destination)
            
            // Set producer properties based on configuration
            clientSettings.clientOrDefault.producerProps.let { config ->
                // Set delivery mode (persistent/non-persistent)
                val persistent = (config["persistent"] as? String)?.toBoolean() ?: true
                // A missing or non-String "persistent" means persistent; toBoolean accepts only
                // "true" in any letter case, so "yes" gives NON_PERSISTENT.
                producer.setDeliveryMode(if (persistent) DeliveryMode.PERSISTENT else DeliveryMode.NON_PERSISTENT)
                
                // Set priority
                (config["priority"] as? String)?.toIntOrNull()?.let { priority ->
                    producer.setPriority(priority.coerceIn(0, 9))
                }
                
                // Set time to live
                (config["time.to.live"] as? String)?.toLongOrNull()?.let { ttl ->
                    producer.setTimeToLive(ttl)
                }
            }
            
            val jmsMessage = createMessage(session, message)
            producer.send(jmsMessage)
            
            consoleLogWithTag("Message published successfully to JMS destination '$destinationName'", executionMode)
            // Reached only after a successful send; on failure, closing the session in finally
            // also closes its producers.
            producer.close()
        } catch (e: Exception) {
            val error = "Failed to send message to JMS: ${e.message}"
            consoleLogWithTag(error, executionMode)
            // The original error text is kept, so createClient's Failure result carries the
            // broker's message.
            throw ContractException(error.withTag(executionMode))
        } finally {
            session.close()
        }
    }

    private fun createDestination(session: Session, destinationName: String): Destination {
        val configTypeKey = "destination.type"
        // Read from producerProps and matched case-insensitively, so "Topic" creates a topic;
        // anything other than topic or queue is logged and treated as a queue.
        val type = clientSettings.clientOrDefault.producerProps[configTypeKey] as? String ?: "queue"
        return when (type.lowercase()) {
            "topic" -> session.createTopic(destinationName)
            "queue" -> session.createQueue(destinationName)
            else -> {
                debugLogWithTag("Unknown destination type: $type. Defaulting to queue.", executionMode)
                session.createQueue(destinationName)
            }
        }
    }

    /**
     * Every header except messageType is copied onto the message: JMSType and JMSCorrelationID
     * become the JMS header fields, String, Int, Long, Double and Boolean values become typed
     * properties, and any other value is stored as its toString text.
     */
    private fun createMessage(session: Session, message: MessageValue): Message {
        val payloadBytes = message.getPayloadBytes()
        
        // Determine message type from the messageType header, defaulting to bytes
        val messageType = message.headers["messageType"]?.toString()?.lowercase() ?: "bytes"
        
        // The messageType header is matched case-insensitively; only "text" gives a TextMessage,
        // while "bytes", any other value or a missing header gives a BytesMessage.
        return when (messageType) {
            "text" -> {
                // Kotlin's String(ByteArray) decodes as UTF-8.
                session.createTextMessage(String(payloadBytes))
            }
            "bytes" -> {
                val bytesMessage = session.createBytesMessage()
                bytesMessage.writeBytes(payloadBytes)
                bytesMessage
            }
            else -> {
                // Default to bytes message
                val bytesMessage = session.createBytesMessage()
                bytesMessage.writeBytes(payloadBytes)
                bytesMessage
            }
        }.apply {
            // Set message properties from headers
            message.headers.forEach { (key, value) ->
                when (key) {
                    "messageType" -> {} // Skip the messageType header
                    "JMSType" -> setJMSType(value.toString())
                    "JMSCorrelationID" -> setJMSCorrelationID(value.toString())
                    else -> when (value) {
                        is String -> setStringProperty(key, value)
                        is Int -> setIntProperty(key, value)
                        is Long -> setLongProperty(key, value)
                        is Double -> setDoubleProperty(key, value)
                        is Boolean -> setBooleanProperty(key, value)
                        else -> setStringProperty(key, value.toString())
                    }
                }
            }
        }
    }

    private fun runSubscriber(destinationName: String, handler: (MessageValue) -> Unit, startup: CountDownLatch) {
        // The session is registered so stop can close it from another thread; it is created before
        // the try, so a failure here registers nothing.
        val session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
        synchronized(sessions) { sessions.add(session) }
        
        val consumerConfig = clientSettings.clientOrDefault.consumerProps
        // The subscriber reads consumerProps, not producerProps. Unknown types fall back to a
        // queue without the log line that publishing writes.
        val destinationType = consumerConfig["destination.type"] as? String ?: "queue"
        val messageSelector = consumerConfig["message.selector"] as? String
        
        try {
            val destination = when (destinationType.lowercase()) {
                "topic" -> session.createTopic(destinationName)
                "queue" -> session.createQueue(destinationName)
                else -> session.createQueue(destinationName)
            }
            
            // A selector is applied only when message.selector holds a String.
            val consumer: MessageConsumer = if (messageSelector != null) {
                session.createConsumer(destination, messageSelector)
            } else {
                session.createConsumer(destination)
            }
            
            logBrokerName()
            // Released as soon as the consumer exists, before the listener is attached below.
            startup.countDown()
            consoleLogWithTag("Subscriber started listening to '$destinationName'", executionMode)
            
            // The listener is invoked by the JMS provider, not by the loop below, which only keeps
            // this thread alive until it is interrupted.
            consumer.messageListener = MessageListener { message ->
                onMessageReceived(destinationName, handler, message)
            }
            
            // Keep the thread alive
            while (!Thread.currentThread().isInterrupted) {
                // An interrupt during the sleep throws InterruptedException, which is logged and
                // rethrown below while finally closes the session; in that case consumer.close is
                // skipped.
                Thread.sleep(100)
            }
            
            consumer.close()
        } catch (e: Exception) {
            consoleLogWithTag("Error in JMS subscriber: ${e.message}", executionMode)
            throw e
        } finally {
            session.close()
        }
    }

    /**
     * Property read errors are swallowed, leaving whatever headers were gathered before the
     * failure.
     */
    private fun toEnvelope(message: Message, destinationName: String): MessageValue {
        val headers = mutableMapOf<String, Any>()
        
        // Extract properties from the message
        try {
            val propertyNames = message.propertyNames
            while (propertyNames.hasMoreElements()) {
                val name = propertyNames.nextElement() as String
                headers[name] = message.getObjectProperty(name)
            }
        } catch (_: Throwable) { /* ignore */ }
        
        // Extract payload based on message type
        val bodyBytes: ByteArray = when (message) {
            is TextMessage -> message.text.toByteArray()
            is BytesMessage -> {
                // The whole body is read, then reset rewinds the message so it can be read again.
                val bytes = ByteArray(message.bodyLength.toInt())
                message.readBytes(bytes)
                message.reset()
                bytes
            }
            is ObjectMessage -> {
                try {
                    // A new ObjectMapper is built for each message; a null object or a failed
                    // conversion yields an empty payload.
                    val objectData = message.getObject()
                    if (objectData != null) {
                        // Convert the object to JSON
                        val json = com.fasterxml.jackson.databind.ObjectMapper()
                            .registerKotlinModule()
                            .writeValueAsString(objectData)
                        debugLogWithTag("Converted ObjectMessage to JSON: $json", executionMode)
                        json.toByteArray()
                    } else {
                        debugLogWithTag("ObjectMessage contains null object", executionMode)
                        ByteArray(0)
                    }
                } catch (e: Exception) {
                    consoleLogWithTag("Failed to extract object from ObjectMessage: ${e.message}", executionMode)
                    e.printStackTrace()
                    ByteArray(0)
                }
            }
            else -> {
                // Other message types keep their properties as headers but arrive with an empty
                // payload.
                debugLogWithTag("Unsupported JMS message type: ${message::class.java.simpleName}", executionMode)
                ByteArray(0)
            }
        }
        
        // Create MessageValue addressed to the subscribed destination
        return MessageValue.create(
            topic = destinationName,
            headers = headers,
            payload = BinaryValue(bodyBytes)
        )
    }

    companion object {
        /**
         * Declared in the companion as an extension so it can call the client's private members.
         * Every path counts the latch down, e.g. when the broker is unreachable and createSession
         * throws, the else branch releases startListening at once instead of after 10 seconds;
         * extra counts on a zero latch have no effect.
         */
        private fun JmsClient.runSubscriberThread(destinationName: String, handler: (MessageValue) -> Unit, startup: CountDownLatch, mode: ExecutionMode) {
            try {
                runSubscriber(destinationName, handler, startup)
            } catch (e: InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", mode)
                startup.countDown() // ensure main thread doesn't wait forever
            } catch (e: Throwable) {
                when {
                    // Covers interrupts that arrive wrapped in another exception, such as a
                    // provider exception whose cause is the interrupt.
                    e.cause is InterruptedException -> {
                        debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", mode)
                        startup.countDown()
                    }
                    else -> {
                        consoleLogWithTag("Failed to subscribe to the destination '$destinationName':${newLine}${e.message}", mode)
                        consoleLogWithTag("Ensure that JMS broker is running and accessible.", mode)
                        startup.countDown() // ensure main thread doesn't wait indefinitely on failure
                        // Log the error without rethrowing
                        debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", mode)
                    }
                }
            }
        }

        /**
         * runSubscriberThread catches every Throwable from runSubscriber, so this handler sees
         * only what escapes its own catch blocks.
         */
        private fun logUncaughtException(mode: ExecutionMode, thread: Thread, e: Throwable) {
            consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${e.message}", mode)
        }

        private fun JmsClient.onMessageReceived(destinationName: String, handler: (MessageValue) -> Unit, message: Message) {
            // Called without the execution mode, unlike the other log calls in this class.
            debugLogWithTag("Received JMS message: $message")
            val messageValue = try {
                toEnvelope(message, destinationName)
            } catch (e: Exception) {
                consoleLogWithTag("Error processing JMS message: ${e.message}", executionMode)
                // Conversion errors are logged and rethrown to the provider, so the handler is not
                // called for that message.
                throw e
            }
            // The handler runs on the provider's delivery thread, and its exceptions propagate to
            // the provider as well.
            handler(messageValue)
        }
    }
}
