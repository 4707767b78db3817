/*
 * Publishes messages to Google Pub/Sub topics and listens on them, either through a given gRPC
 * endpoint over plaintext with no credentials or, when the endpoint is blank, against Google Cloud
 * with credentials from GooglePubSubAdminClient. createClient resolves a message, sends it through
 * a per-topic cached Publisher, and wraps the outcome in an AsyncResult, so a publish failure
 * becomes a failed result rather than an exception. startListening starts a thread that creates a
 * fresh subscription, builds a Subscriber and blocks until it terminates, handing each message to
 * the listener and acking or nacking it. The thread, subscriber and publisher collections are
 * shared between threads and guarded by locking each collection; stop tears them down in that
 * order.
 */
package io.ralraro.async.amqp

import com.google.api.gax.core.NoCredentialsProvider
import com.google.api.gax.grpc.GrpcTransportChannel
import com.google.api.gax.rpc.FixedTransportChannelProvider
import com.google.cloud.pubsub.v1.AckReplyConsumer
import com.google.cloud.pubsub.v1.MessageReceiver
import com.google.cloud.pubsub.v1.Publisher
import com.google.cloud.pubsub.v1.Subscriber
import com.google.cloud.pubsub.v1.SubscriptionAdminClient
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings
import com.google.protobuf.ByteString
import com.google.pubsub.v1.ProjectSubscriptionName
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.PushConfig
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.TopicName
import io.grpc.ManagedChannelBuilder
import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.admin.GooglePubSubAdminClient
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
import org.joda.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The client is built per endpoint and execution mode; protocol defaults to Google Pub/Sub and
 * publishLogging controls only the pre-publish console report.
 */
class GooglePubSubClient(
    endpointUrl: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val publishLogging: Boolean = true,
    timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    settings: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL
) : AsyncClient {

    override val timeoutConfig: TimeoutConfig = timeoutConfig
    override val clientSettings: AsyncClientServerConfig = settings

    /**
     * A blank URL becomes null, and null selects the Google Cloud path in runSubscriber,
     * createSubscription and createPublisher; for example "" or "   " both give null.
     */
    private val endpoint: String? = endpointUrl.ifBlank { null }
    /**
     * Uses adminProps["project.id"] only when it is a String; a missing key or a value of any
     * other type gives "test-project".
     */
    private val projectId: String = (clientSettings.adminProps["project.id"] as? String) ?: "test-project"
    /**
     * Publishers are created lazily per topic name by getPublisher and reused for later sends; the
     * map is its own lock.
     */
    private val publishers = mutableMapOf<String, Publisher>()
    /**
     * Holds threads started by startListening so stop can interrupt and join them.
     */
    private val subscriberThreads = mutableListOf<Thread>()
    /**
     * Subscribers are added from the subscriber threads themselves, so every access locks the
     * list.
     */
    private val subscribers = mutableListOf<Subscriber>()

    init {
        debugLogWithTag("Google Pub/Sub Client initialized with project: $projectId", executionMode)
    }

    override fun createClient(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val startTime = Instant.now()
        // An explicit message takes precedence; otherwise the operation resolves one with the
        // resolver.
        val messageValue = message ?: operation.resolveMessageValue(resolver)

        if (publishLogging) consoleLogWithTag(
            "Publishing a message to Pub/Sub topic '${operation.channelAddress}':\n" +
                    messageValue.toReport(),
            executionMode
        )

        return try {
            val channelAddress = operation.channelAddress
            logTopicUsage(channelAddress)
            sendMessage(channelAddress, messageValue)

            // Duration covers the full broker round trip, since sendMessage blocks until the
            // publish future completes.
            AsyncResult(
                actualMessageResult = MessageResult.create(messageValue, Result.Success(), AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL, operation.messagePattern),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (error: Exception) {
            // Fallback text for exceptions that carry no message.
            val errorMessage = error.message ?: "Some error occurred while publishing the message"

            AsyncResult(
                actualMessageResult = MessageResult.create(messageValue, Result.Failure(errorMessage), AsyncProtocol.GOOGLE_PUBSUB_PROTOCOL),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    override fun startListening(
        subscriberThreadName: String,
        executionMode: ExecutionMode,
        topic: String,
        listener: (MessageValue) -> Unit
    ): Thread {
        consoleLogWithTag("Subscribing to Pub/Sub topic: '$topic'...", executionMode)

        // Released once the subscriber is registered or the thread has failed or been interrupted,
        // so the caller can wait for startup.
        val startupLatch = CountDownLatch(1)

        val subscriberThread = Thread { subscribeInThread(topic, listener, startupLatch, executionMode) }.apply {
            uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, error ->
                logUncaughtException(executionMode, thread, error)
            }
            start()
        }

        // Waits at most 10 seconds; the result of await is not checked, so the method continues
        // after the timeout whether or not startup finished.
        startupLatch.await(10L, TimeUnit.SECONDS)

        // Registered under the same lock that stop holds while it iterates the list.
        synchronized(subscriberThreads) {
            subscriberThreads.add(subscriberThread)
        }

        return subscriberThread
    }

    override fun stop() {
        synchronized(subscriberThreads) {
            debugLogWithTag("Shutting down ${subscriberThreads.size} PubSub subscriber thread(s)...", executionMode)

            // All threads are interrupted before any join, so they begin shutting down together
            // instead of one after another.
            subscriberThreads.forEach { thread ->
                runCatching {
                    thread.interrupt()
                }
            }

            subscriberThreads.forEach { thread ->
                runCatching {
                    // Waits up to 2000 ms per thread; a thread still alive afterwards is only
                    // logged, and the list is cleared regardless.
                    thread.join(2000)
                    if (thread.isAlive) debugLogWithTag("Warning: PubSub subscriber thread ${thread.name} did not terminate gracefully", executionMode)
                }
            }

            subscriberThreads.clear()

            // Locks are taken in the order threads, subscribers, publishers; getPublisher and
            // runSubscriber each take only one of these locks.
            synchronized(subscribers) {
                debugLogWithTag("Shutting down ${subscribers.size} PubSub subscriber(s)...", executionMode)

                subscribers.forEach { subscriber ->
                    try {
                        // stopAsync lets awaitTerminated in runSubscriber return, which ends that
                        // subscriber thread; each stop waits up to 5 seconds, and a failure is
                        // logged without stopping the loop.
                        subscriber.stopAsync().awaitTerminated(5, TimeUnit.SECONDS)
                    } catch (error: Exception) {
                        debugLogWithTag("Error stopping subscriber: ${error.message}", executionMode)
                    }
                }

                subscribers.clear()

                debugLogWithTag("PubSub subscribers shutdown complete", executionMode)
            }

            synchronized(publishers) {
                publishers.values.forEach { publisher ->
                    try {
                        // shutdown is followed by a wait of up to 5 seconds per publisher; errors
                        // are logged and the remaining publishers are still shut down.
                        publisher.shutdown()
                        publisher.awaitTermination(5, TimeUnit.SECONDS)
                    } catch (error: Exception) {
                        debugLogWithTag("Error shutting down publisher: ${error.message}", executionMode)
                    }
                }
                publishers.clear()
            }
        }
    }

    // --- Subscription helpers ---

    private fun logTopicUsage(topic: String) {
        // Log text names the endpoint, or "Google Cloud" when none was configured.
        val location = endpoint ?: "Google Cloud"
        consoleLogWithTag("Using Pub/Sub topic: $topic at $location", executionMode)
    }

    /**
     * Every failure path counts down the latch so startListening is not held for the full 10
     * seconds; an extra countDown after runSubscriber already released it has no effect.
     */
    private fun subscribeInThread(
        topic: String,
        listener: (MessageValue) -> Unit,
        latch: CountDownLatch,
        executionMode: ExecutionMode
    ) {
        try {
            runSubscriber(topic, listener, latch)
        } catch (_: InterruptedException) {
            debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber..", executionMode)
            latch.countDown()
        } catch (throwable: Throwable) {
            // An interruption wrapped as the cause of another exception is treated as shutdown,
            // not as a subscription failure.
            if (throwable.cause is InterruptedException) {
                debugLogWithTag("The subscriber thread is interrupted. Shutting down the subscriber. Reason/s: ${throwable.message}", executionMode)
                latch.countDown()
            } else {
                consoleLogWithTag("Failed to subscribe to Pub/Sub topic '$topic':$newLine${throwable.message}", executionMode)
                consoleLogWithTag("Ensure that Google Pub/Sub is accessible at the specified endpoint.", executionMode)
                latch.countDown()
                debugLogWithTag("Subscriber thread exiting due to error: ${throwable.message}", executionMode)
            }
        }
    }

    private fun runSubscriber(topic: String, listener: (MessageValue) -> Unit, latch: CountDownLatch) {
        val topicName = TopicName.of(projectId, topic)

        logTopicUsage(topic)

        // Create a unique subscription for this subscriber
        val subscriptionId = "ralraro-${executionMode.name}-$topic-${System.currentTimeMillis()}"
        // For topic "orders" the id reads ralraro-<mode name>-orders-<current millis>, so each
        // call normally gets a new subscription.
        val subscriptionName = ProjectSubscriptionName.of(projectId, subscriptionId)

        // Errors here are only logged inside createSubscription, so the subscriber is built even
        // if creation failed.
        createSubscription(subscriptionName, topicName)

        // Create the subscriber
        val subscriberBuilder = Subscriber.newBuilder(subscriptionName, MessageReceiver { pubsubMessage, ackReplyConsumer ->
            handleMessage(topic, listener, pubsubMessage, ackReplyConsumer)
        })

        // With an endpoint, a plaintext gRPC channel and no credentials are used; otherwise
        // default credentials against Google Cloud.
        if (endpoint != null) {
            val channel = ManagedChannelBuilder.forTarget(endpoint).usePlaintext().build()
            val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
            val credentialsProvider = NoCredentialsProvider.create()

            subscriberBuilder
                .setChannelProvider(channelProvider)
                .setCredentialsProvider(credentialsProvider)
        } else {
            val credentialsProvider = GooglePubSubAdminClient.defaultCredentials()

            subscriberBuilder.setCredentialsProvider(credentialsProvider)
        }

        val subscriber = subscriberBuilder.build()

        // Registered before the latch is released, so once startListening returns normally stop
        // can reach this subscriber.
        synchronized(subscribers) {
            subscribers.add(subscriber)
        }

        latch.countDown()

        consoleLogWithTag("Subscriber started listening to Pub/Sub topic '$topic' via subscription '$subscriptionId'", executionMode)

        // Blocks this thread until stop calls stopAsync or the service fails; a failure throws out
        // of awaitTerminated into subscribeInThread.
        subscriber.startAsync()
        subscriber.awaitTerminated()

        consoleLogWithTag("Stopped listening to Pub/Sub topic: $topic", executionMode)
    }

    private fun createSubscription(subscription: ProjectSubscriptionName, topic: TopicName) {
        // The same endpoint split as for the subscriber: a fixed plaintext channel with no
        // credentials, or default credentials when endpoint is null.
        val subscriptionAdminSettings = SubscriptionAdminSettings.newBuilder().apply {
            this@GooglePubSubClient.endpoint?.let {
                val channel = ManagedChannelBuilder.forTarget(it).usePlaintext().build()
                setTransportChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel)))
                setCredentialsProvider(NoCredentialsProvider.create())
            } ?: setCredentialsProvider(GooglePubSubAdminClient.defaultCredentials())
        }

        // `use` closes the admin client once the subscription exists. A fixed channel is not closed
        // with it, so it is shut down below: none is held for the lifetime of the subscriber.
        SubscriptionAdminClient.create(subscriptionAdminSettings.build()).use { subscriptionAdminClient ->
            try {
                // The default PushConfig has no push endpoint, which makes this a pull
                // subscription; unacked messages are redelivered after 10 seconds.
                val subscriptionConfig: Subscription = Subscription.newBuilder()
                    .setName(subscription.toString())
                    .setTopic(topic.toString())
                    .setPushConfig(PushConfig.getDefaultInstance())
                    .setAckDeadlineSeconds(10)
                    .build()

                // Errors from this call, such as a subscription or topic conflict, land in the
                // catch below.
                subscriptionAdminClient.createSubscription(subscriptionConfig)

                debugLogWithTag("Created subscription: ${subscription.subscription}", executionMode)
            } catch (error: Exception) {
                // Creation failures are only logged
                debugLogWithTag("Subscription creation info: ${error.message}", executionMode)
            }
        }
        (subscriptionAdminSettings.transportChannelProvider as? FixedTransportChannelProvider)?.transportChannel?.shutdown()
    }

    private fun sendMessage(topic: String, messageValue: MessageValue) {
        // Reuses the cached publisher for this topic or creates one on first use.
        val publisher = getPublisher(topic)

        try {
            // The payload is copied into a ByteString as raw bytes.
            val messageData = ByteString.copyFrom(messageValue.payloadAsBytes())
            // Each header becomes a string attribute through toString; an empty header map adds
            // none.
            val pubsubMessage = PubsubMessage.newBuilder()
                .setData(messageData)
                .apply {
                    // Add headers as attributes
                    if (messageValue.headers.isNotEmpty()) messageValue.headers.entries.forEach { (key, value) -> putAttributes(key, value.toString()) }
                }
                .build()

            val future = publisher.publish(pubsubMessage)
            // Blocks until the broker returns the message id or the publish fails.
            val messageId = future.get() // Wait for the publish to complete
            consoleLogWithTag("Message published successfully to Pub/Sub topic. MessageId: $messageId", executionMode)
        } catch (error: Exception) {
            val errorMessage = "Failed to publish message to Pub/Sub topic: ${error.message}"
            consoleLogWithTag(errorMessage, executionMode)
            // Every failure, including one from future.get, is rethrown as ContractException,
            // which createClient turns into a failed result.
            throw ContractException(errorMessage.withTag(executionMode))
        }
    }

    private fun getPublisher(topic: String): Publisher {
        // getOrPut runs inside the lock, so concurrent first sends to a topic create only one
        // publisher.
        return synchronized(publishers) {
            publishers.getOrPut(topic) { createPublisher(topic) }
        }
    }

    private fun createPublisher(topic: String): Publisher {
        // The publisher targets topic under projectId and follows the same endpoint and credential
        // choice as the subscriber.
        val publisherBuilder = Publisher.newBuilder(TopicName.of(projectId, topic))
        if (endpoint != null) {
            val channel = ManagedChannelBuilder.forTarget(endpoint).usePlaintext().build()
            val channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel))
            val credentialsProvider = NoCredentialsProvider.create()
            publisherBuilder.setChannelProvider(channelProvider).setCredentialsProvider(credentialsProvider)
        } else {
            val credentialsProvider = GooglePubSubAdminClient.defaultCredentials()
            publisherBuilder.setCredentialsProvider(credentialsProvider)
        }
        return publisherBuilder.build()
    }

    private fun logUncaughtException(executionMode: ExecutionMode, thread: Thread, error: Throwable) {
        // Only logs; the thread still ends.
        consoleLogWithTag("Uncaught exception in subscriber thread '${thread.name}': ${error.message}", executionMode)
    }

    private fun handleMessage(
        topic: String,
        listener: (MessageValue) -> Unit,
        pubsubMessage: PubsubMessage,
        ackReplyConsumer: AckReplyConsumer
    ) {
        try {
            // Attributes become the headers and the data bytes become a BinaryValue payload.
            val headers = pubsubMessage.attributesMap.toMap()
            val payloadBytes = pubsubMessage.data.toByteArray()

            val messageValue = MessageValue.create(
                topic = topic,
                headers = headers,
                payload = BinaryValue(payloadBytes)
            )

            // The listener runs on the subscriber's callback thread; the message is acked only if
            // it returns normally.
            listener(messageValue)

            // Acknowledge the message after successful processing
            ackReplyConsumer.ack()
        } catch (error: Exception) {
            consoleLogWithTag("Error processing Pub/Sub message: ${error.message}", executionMode)
            // Nack asks Pub/Sub to redeliver the message, so a listener that keeps throwing sees
            // it again.
            ackReplyConsumer.nack()
        }
    }
}
