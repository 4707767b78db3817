/*
 * Sends and receives messages on SQS queues through one AWS SDK client that is built when the
 * broker is constructed. createClient turns a queue name into a URL, which is cached in queueUrls,
 * sends the message, and wraps success or failure in an AsyncResult with the elapsed milliseconds.
 * startListening starts a thread that looks up the queue, releases a latch, and then long-polls
 * until interrupted. Each received message becomes a MessageValue for the callback and can be
 * deleted afterwards. stop interrupts and joins the tracked threads and then closes the client, so
 * the broker can't send or poll after stop. The caller's thread and the subscriber threads both
 * read and fill the queueUrls cache.
 */
package io.ralraro.async.amqp

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.constants.newLine
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageValue
import io.ralraro.async.messaging.AwsSdkConfig
import io.ralraro.async.messaging.SqsAttributeConverter
import io.ralraro.async.messaging.SqsMessageBuilder
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.value.BinaryValue

import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.joda.time.Instant

import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sqs.SqsClient
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest
import software.amazon.awssdk.services.sqs.model.GetQueueUrlRequest
import software.amazon.awssdk.services.sqs.model.Message
import software.amazon.awssdk.services.sqs.model.QueueDoesNotExistException
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest

/**
 * The endpoint is used only during construction. verbose turns on the SDK logging level and the
 * per-send message report.
 */
class SqsBroker(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    override val clientSettings: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.SQS_PROTOCOL,
) : AsyncClient {
    /**
     * The one SDK client used for URL lookups, sends, receives and deletes. stop closes it.
     */
    private val sqsClient: SqsClient
    /**
     * Maps a queue name to its URL. Entries are never removed, so each name costs one GetQueueUrl
     * call for the life of the broker.
     */
    private val queueUrls: MutableMap<String, String> = mutableMapOf()

    // Track subscriber threads for clean shutdown
    private val subscriberThreads: MutableList<Thread> = mutableListOf()

    init {
        AwsSdkConfig.configureLogging("sqs", verbose)

        val builder = SqsClient.builder()

        // Set region from settings or default
        val region = clientSettings.adminProps["region"] as? String ?: "us-east-1"
        builder.region(Region.of(region))

        // Set custom endpoint if one is given
        if (endpoint.isNotBlank()) {
            // A blank endpoint keeps the SDK's default endpoint resolution. If parsing the URI or
            // setting the override throws, the error is logged and the default is kept, so
            // construction does not fail.
            try {
                val endpointUri = URI.create(endpoint)
                builder.endpointOverride(endpointUri)
            } catch (e: Exception) {
                consoleLogWithTag("Invalid endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        // Set credentials
        builder.credentialsProvider(AwsSdkConfig.createCredentialsProvider(clientSettings))

        // The client is built only after the region, the endpoint and the credentials are all set
        // on the builder.
        sqsClient = builder.build()
        debugLogWithTag("SQS Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun logServerUse(serverName: String) {
        consoleLogWithTag("Using SQS server: $serverName", executionMode)
    }

    override fun createClient(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val start = Instant.now()

        // This resolution runs outside the try below, so an error from resolveMessageValue reaches
        // the caller instead of becoming a failure result.
        val actualMessageValue = message ?: operation.resolveMessageValue(resolver)

        if (verbose) {
            consoleLogWithTag("Sending a message to queue '${operation.channelAddress}':\n${actualMessageValue.toReport()}", executionMode)
        }

        // Any exception from the URL lookup or the send becomes a Failure result, and the duration
        // is still measured. For example, a missing queue yields the failure text "Queue 'x' does
        // not exist. Please create it first."
        return try {
            // Get or create queue URL
            val queueUrl = resolveQueueUrl(operation.channelAddress)
            // Logs the resolved queue URL, not a server name.
            logServerUse(queueUrl)

            // Send message
            sendMessage(queueUrl, actualMessageValue)

            val messageResult = MessageResult.create(
                actualMessageValue,
                Result.Success(),
                AsyncProtocol.SQS_PROTOCOL,
                operation.messagePattern
            )
            AsyncResult(
                messageResult,
                operationExchange = exchange,
                duration = Instant.now().millis - start.millis
            )
        } catch (e: Exception) {
            // Unlike the success result, the failure result is created without the operation's
            // messagePattern.
            val messageResult = MessageResult.create(
                actualMessageValue,
                Result.Failure(e.message ?: "Some error occurred while sending the message"),
                AsyncProtocol.SQS_PROTOCOL
            )
            AsyncResult(
                messageResult,
                operationExchange = exchange,
                duration = Instant.now().millis - start.millis
            )
        }
    }

    /**
     * The executionMode parameter shadows the field. runSubscriber's logs use the parameter, but
     * listen logs with the constructor's mode.
     */
    override fun startListening(
        subscriberThreadName: String,
        executionMode: ExecutionMode,
        channelAddress: String,
        onMessageReceived: (value: MessageValue) -> Unit,
    ): Thread {
        consoleLogWithTag("Subscribing to the queue: '$channelAddress'...", executionMode)

        // The latch is released either by listen, once the queue URL and consumer settings are
        // resolved, or by runSubscriber when listen fails. This lets startListening wait for a
        // real start or an error.
        val subscriberReady = CountDownLatch(1)

        val subscriberThread =
            Thread {
                runSubscriber(
                    channelAddress = channelAddress,
                    onMessageReceived = onMessageReceived,
                    subscriberReady = subscriberReady,
                    executionMode = executionMode
                )
            }

        // runSubscriber already catches every Throwable from listen, so this handler sees only
        // what is thrown from within its catch blocks.
        subscriberThread.setUncaughtExceptionHandler { t, e ->
            logUncaughtError(executionMode, t, e)
        }

        subscriberThread.start()

        // The await result is ignored, so after 10 seconds the thread is returned whether or not
        // the subscriber became ready.
        subscriberReady.await(10, TimeUnit.SECONDS)

        // Track thread for clean shutdown
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    /**
     * All threads are interrupted before any is joined, so they shut down in parallel. Each join
     * waits at most 2000 ms, which matches the 2-second cap on the long-poll wait in listen. The
     * lock is held throughout.
     */
    override fun stop() {
        synchronized(subscriberThreads) {
            if (subscriberThreads.isNotEmpty()) {
                debugLogWithTag("Shutting down ${subscriberThreads.size} SQS subscriber thread(s)...", executionMode)

                // Interrupt all threads
                subscriberThreads.forEach { thread ->
                    runCatching { thread.interrupt() }
                }

                // Wait for threads to terminate (with timeout)
                subscriberThreads.forEach { thread ->
                    runCatching {
                        thread.join(2000)
                        if (thread.isAlive) {
                            debugLogWithTag(
                                "Warning: SQS subscriber thread ${thread.name} did not terminate gracefully",
                                executionMode
                            )
                        }
                    }
                }

                // After clearing, a repeated stop skips the thread handling but still calls close
                // on the client, with any error swallowed.
                subscriberThreads.clear()
                debugLogWithTag("SQS subscriber threads shutdown complete", executionMode)
            }
            // The SDK client is closed whether or not a subscriber ran
            runCatching { sqsClient.close() }
        }
    }

    /**
     * Logs the failure, then rethrows it as a ContractException with a tagged message, which
     * createClient turns into a Failure result.
     */
    private fun sendMessage(queueUrl: String, message: MessageValue) {
        try {
            val request = SqsMessageBuilder().createRequest(queueUrl, message)

            val response = sqsClient.sendMessage(request)

            consoleLogWithTag("Message published successfully to queue. MessageId: ${response.messageId()}", executionMode)
        } catch (e: Exception) {
            val errorMessage = "Failed to send message to SQS queue: ${e.message}"
            consoleLogWithTag(errorMessage, executionMode)
            throw ContractException(errorMessage.withTag(executionMode))
        }
    }

    /**
     * Runs on the subscriber thread, and a failed queue lookup throws out of it before the latch
     * is released.
     */
    private fun listen(channelAddress: String, onMessageReceived: (value: MessageValue) -> Unit, subscriberReady: CountDownLatch) {
        val queueUrl = resolveQueueUrl(channelAddress)
        logServerUse(queueUrl)

        // Parse configuration from clientSettings
        val consumerProps = clientSettings.clientOrDefault.consumerProps
        // A non-String value falls back to the default. The result is clamped to 0..2, so "20"
        // becomes 2 and "0" gives short polling. A non-numeric string throws NumberFormatException
        // before the latch is released, and runSubscriber then releases it.
        val waitTimeSeconds = (consumerProps["wait.time.seconds"] as? String ?: "2").toInt().coerceIn(0, 2)
        // Clamped to SQS's per-request range of 1..10, so "25" becomes 10 and "0" becomes 1.
        val maxMessages = (consumerProps["max.messages"] as? String ?: "10").toInt().coerceIn(1, 10)
        // Only "true", in any letter case, keeps deletion on. Any other string, such as "yes",
        // turns it off.
        val autoDelete = (consumerProps["auto.delete"] as? String ?: "true").toBoolean()

        subscriberReady.countDown()
        consoleLogWithTag("Subscriber started listening to '$channelAddress'", executionMode)

        // Continuous polling loop
        while (!Thread.currentThread().isInterrupted) {
            try {
                // Receive messages
                val messages = receiveMessages(queueUrl, maxMessages, waitTimeSeconds)
                // receiveMessages swallows InterruptedException but sets the flag again, so this
                // check is what stops the loop before it processes a batch.
                if (Thread.currentThread().isInterrupted) {
                    Thread.currentThread().interrupt()
                    break
                }

                // Process each message
                for (message in messages) {
                    // Messages left in the batch are neither handled nor deleted, so SQS makes
                    // them visible again after their visibility timeout.
                    if (Thread.currentThread().isInterrupted) break

                    try {
                        // Each SQS attribute is converted into a header value. The body string is
                        // stored as its UTF-8 bytes.
                        val messageAttributes = message.messageAttributes()
                            .mapValues { SqsAttributeConverter.fromMessageAttributeValue(it.value) }

                        // Convert message body to MessageValue
                        val messageValue = MessageValue.create(
                            channelAddress,
                            headers = messageAttributes,
                            payload = BinaryValue(message.body().toByteArray())
                        )

                        // Process the message
                        onMessageReceived.invoke(messageValue)

                        // Delete message after successful processing if configured
                        if (autoDelete) {
                            // A message is deleted only after the callback returns normally. If
                            // the callback throws, deletion is skipped and SQS redelivers the
                            // message later.
                            deleteMessage(queueUrl, message.receiptHandle())
                        }
                    } catch (e: java.lang.Exception) {
                        // A failure in one message is logged and the loop moves on to the next
                        // message. An interrupt is recorded so that the checks above end the loop.
                        if (e !is InterruptedException) {
                            consoleLogWithTag("Error processing message: ${e.message}", executionMode)
                        } else {
                            // Restored so the loop's interrupt checks end it
                            Thread.currentThread().interrupt()
                        }
                    }
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            } catch (e: Exception) {
                // Unless shutting down, the loop waits one second before polling again so that a
                // repeated failure does not spin. An interrupt during that wait ends the loop.
                if (!Thread.currentThread().isInterrupted) {
                    debugLogWithTag("Error in subscription loop: ${e.message}", executionMode)
                    try {
                        Thread.sleep(1000)
                    } catch (ie: InterruptedException) {
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }
        }

        consoleLogWithTag("Stopped listening to queue: $channelAddress", executionMode)
    }

    /**
     * Requests every message attribute. Any error returns an empty list, so the loop polls again
     * at once without the one-second pause.
     */
    private fun receiveMessages(queueUrl: String, maxMessages: Int, waitTimeSeconds: Int): List<Message> {
        return try {
            val request = ReceiveMessageRequest.builder()
                .queueUrl(queueUrl)
                .maxNumberOfMessages(maxMessages)
                .waitTimeSeconds(waitTimeSeconds)
                .messageAttributeNames("All")
                .build()

            sqsClient.receiveMessage(request).messages()
        } catch (e: InterruptedException) {
            debugLogWithTag("InterruptedException encountered during SQS SDK call to receive messages on $queueUrl", executionMode)
            Thread.currentThread().interrupt()
            emptyList()
        } catch (e: Exception) {
            debugLogWithTag("Failed to receive messages: ${e.message}", executionMode)
            emptyList()
        }
    }

    /**
     * A failed delete is only logged, and SQS delivers the message again once its visibility
     * timeout expires.
     */
    private fun deleteMessage(queueUrl: String, receiptHandle: String) {
        try {
            val deleteRequest = DeleteMessageRequest.builder()
                .queueUrl(queueUrl)
                .receiptHandle(receiptHandle)
                .build()

            sqsClient.deleteMessage(deleteRequest)
        } catch (e: Exception) {
            debugLogWithTag("Failed to delete message: ${e.message}", executionMode)
        }
    }

    /**
     * getOrPut stores a URL only when the lookup returns, so a failed lookup leaves no entry and
     * the next call tries again. A missing queue is reported, never created.
     */
    private fun resolveQueueUrl(queueName: String): String {
        return queueUrls.getOrPut(queueName) {
            try {
                val request = GetQueueUrlRequest.builder()
                    .queueName(queueName)
                    .build()

                val response = sqsClient.getQueueUrl(request)
                response.queueUrl()
            } catch (e: QueueDoesNotExistException) {
                throw ContractException("Queue '$queueName' does not exist. Please create it first.")
            } catch (e: Exception) {
                throw ContractException("Failed to get queue URL for '$queueName': ${e.message}")
            }
        }
    }

    /**
     * Every catch path releases the latch so that startListening does not wait the full 10 seconds
     * after a failure. Either a direct InterruptedException or one carried as the cause is treated
     * as a shutdown, not as a subscription error.
     */
    private fun runSubscriber(
        channelAddress: String,
        onMessageReceived: (value: MessageValue) -> Unit,
        subscriberReady: CountDownLatch,
        executionMode: ExecutionMode
    ) {
        try {
            listen(channelAddress, onMessageReceived, subscriberReady)
        } catch (e: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
            subscriberReady.countDown()
            return
        } catch (e: Throwable) {
            if (e.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${e.message}", executionMode)
                subscriberReady.countDown()
                return
            }

            consoleLogWithTag(
                "Failed to subscribe to the queue '$channelAddress':${newLine}${e.message}",
                executionMode
            )
            consoleLogWithTag("Ensure that SQS is accessible at the specified endpoint.", executionMode)
            subscriberReady.countDown()
            debugLogWithTag("Subscriber thread exiting due to error: ${e.message}", executionMode)
        }
    }

    /**
     * Logs the thread name and the error message only, without a stack trace.
     */
    private fun logUncaughtError(
        executionMode: ExecutionMode,
        t: Thread,
        e: Throwable
    ) {
        consoleLogWithTag(
            "Uncaught exception in subscriber thread '${t.name}': ${e.message}",
            executionMode
        )
    }
}
