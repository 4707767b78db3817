/*
 * Publishes messages as events to an AWS EventBridge event bus through the async client interface,
 * and does not support subscribing. Construction builds one SDK client from the admin properties,
 * an optional endpoint override and a credentials provider. createClient resolves the message,
 * then sendToEventBridge turns its headers and payload into a single PutEvents entry. Any failure
 * becomes a ContractException, which createClient turns into a failed AsyncResult instead of
 * rethrowing. stop closes the shared SDK client, so calls made after it depend on how the SDK
 * treats a closed client.
 */
package io.ralraro.async.amqp

import io.ralraro.async.ExecutionMode
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.withTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessageValue
import io.ralraro.async.messaging.AwsSdkConfig
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import kotlin.text.Charsets
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequest
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequestEntry
import java.net.URI

/**
 * Holds one EventBridge client for its lifetime; the endpoint is used only during construction and
 * is not stored.
 */
class EventBridgePublisher(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver : Resolver,
    private val verbose: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig : AsyncExternalConfig,
    private val settings: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL
) : AsyncClient {

    /**
     * Assigned once in init and used by every publish until stop closes it.
     */
    private val eventBridgeClient: EventBridgeClient

    private fun logEventBus(eventBusName: String) {
        consoleLogWithTag("Using EventBridge event bus: $eventBusName", executionMode)
    }

    init {
        AwsSdkConfig.configureLogging("eventbridge", verbose)

        // EventBridge region defaults to us-east-1 if not specified
        val region = settings.adminProps["region"] as? String ?: "us-east-1"

        // A region value that is present but not a String also falls back to the default.
        val builder = EventBridgeClient.builder()
            .region(Region.of(region))

        // A blank endpoint keeps the SDK's regional endpoint, so the override is optional.
        if (endpoint.isNotBlank()) {
            try {
                builder.endpointOverride(URI.create(endpoint))
            } catch (e: Exception) {
                consoleLogWithTag("Invalid EventBridge endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        builder.credentialsProvider(AwsSdkConfig.createCredentialsProvider(settings))

        eventBridgeClient = builder.build()

        debugLogWithTag("EventBridge Client initialized with endpoint: $endpoint", executionMode)
    }

    override val clientSettings: AsyncClientServerConfig
        get() = settings

    /**
     * Timing starts before the message is resolved, so the reported duration covers resolution,
     * logging and the network call.
     */
    override fun createClient(operation: Operation, exchange: OperationExchange, message: MessageValue?): AsyncResult {
        val startTime = Instant.now()

        // An explicit message takes priority; otherwise the operation builds its own value through
        // the resolver.
        val message = message ?: operation.resolveMessageValue(resolver)

        if (verbose)
            consoleLogWithTag("Publishing an event to EventBridge event bus '${operation.channelAddress}':\n${message.toReport()}", executionMode)

        return try {
            val eventBusName = operation.channelAddress
            logEventBus(eventBusName)
            sendToEventBridge(eventBusName, message)
            AsyncResult(
                MessageResult.create(
                    message = message,
                    result = Result.Success(),
                    protocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL,
                    pattern = operation.messagePattern,
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        } catch (e: Exception) {
            // The failure result leaves out the message pattern, unlike the success result above.
            val errorMsg = e.message ?: "Some error occurred while publishing the event"
            AsyncResult(
                MessageResult.create(
                    message = message,
                    result = Result.Failure(errorMsg),
                    protocol = AsyncProtocol.EVENTBRIDGE_PROTOCOL,
                ),
                operationExchange = exchange,
                duration = Instant.now().millis - startTime.millis
            )
        }
    }

    /**
     * Always throws, so no listener thread is ever created or returned.
     */
    override fun startListening(
        subscriberThreadName: String,
        executionMode: ExecutionMode,
        topic: String,
        onMessage: (MessageValue) -> Unit
    ): Thread {
        // Note: EventBridge is a push-based event bus service, not a pull-based subscription model.
        // Unlike Kafka or SQS which support Subscribe/Polling, EventBridge only supports Publish.
        // To consume events from EventBridge, you would typically:
        // 1. Create EventBridge rules that route events to SQS queues, Lambda functions, or other targets
        // 2. Subscribe to those target services (SQS, Lambda, etc.)
        // This implementation is publish-only.
        throw UnsupportedOperationException(
            "Subscription is not supported for EventBridge in Ralraro Async. " +
                    "EventBridge is a push-based event bus service and does not support polling/subscribing like Kafka or SQS. " +
                    "EventBridge can only be used for publishing events. " +
                    "If you need to consume events, consider configuring EventBridge rules to route events to SQS queues, " +
                    "Lambda functions, or other targets in your AWS infrastructure."
        )
    }

    override fun stop() {
        // Errors while closing are swallowed, so stop never throws.
        runCatching { eventBridgeClient.close() }
    }

    private fun sendToEventBridge(eventBusName: String, message: MessageValue) {
        try {
            // Get payload as string
            val payloadString = String(message.payloadAsBytes(), Charsets.UTF_8)

            // Extract EventBridge-specific attributes from headers (case-insensitive)
            val source = message.headers.entries.firstOrNull { (key, _) ->
                key.equals("source", ignoreCase = true) || key.equals("Source", ignoreCase = true)
            }?.value?.toString() ?: "ralraro.async"

            // Because the match ignores case, a header named "DETAILTYPE" or "Detail-Type" also
            // matches. When several keys match, the first one in the headers' iteration order
            // wins.
            val detailType = message.headers.entries.firstOrNull { (key, _) ->
                key.equals("detailType", ignoreCase = true) || 
                key.equals("DetailType", ignoreCase = true) ||
                key.equals("detail-type", ignoreCase = true)
            }?.value?.toString() ?: "RalraroAsyncEvent"

            // Extract resources from headers (optional)
            val resources: List<String> = message.headers.entries.firstOrNull { (key, _) ->
                key.equals("resources", ignoreCase = true)
            }?.value?.let { resourcesValue ->
                // Only list values are used; null elements are skipped
                when (resourcesValue) {
                    is List<*> -> resourcesValue.mapNotNull { jsonElem ->
                        jsonElem?.toString()
                    }
                    else -> emptyList()
                }
            } ?: emptyList()

            // Always logged, unlike the payload, which appears only in verbose mode.
            consoleLogWithTag(
                "EventBridge event - Source: '$source', DetailType: '$detailType', EventBusName: '$eventBusName'",
                executionMode
            )
            if (verbose) {
                debugLogWithTag("EventBridge event Detail payload: $payloadString", executionMode)
            }

            // Build PutEventsRequestEntry
            val entryBuilder = PutEventsRequestEntry.builder()
                .eventBusName(eventBusName)
                .source(source)
                .detailType(detailType)
                .detail(payloadString)

            // Add resources if provided
            if (resources.isNotEmpty()) {
                // Resources are set only when the header held a list with at least one non-null
                // element; a header holding a plain string counts as no resources.
                entryBuilder.resources(resources)
            }

            val entry = entryBuilder.build()

            // Each request carries exactly one entry, so the entry results below refer to this
            // event.
            val request = PutEventsRequest.builder()
                .entries(entry)
                .build()

            // SDK or network exceptions thrown here are caught below and wrapped like entry
            // failures.
            val result = eventBridgeClient.putEvents(request)

            // Check for failed entries
            if (result.failedEntryCount() > 0) {
                // The request has a single entry, so the first result entry is the failed one.
                val firstFailure = result.entries().firstOrNull()
                val errorMessage = firstFailure?.errorMessage() ?: "Unknown error"
                // Thrown inside the try, so the catch below wraps it a second time and the final
                // message reads "Failed to publish event to EventBridge event bus: Failed to
                // publish event: <reason>".
                throw ContractException("Failed to publish event: $errorMessage")
            }

            consoleLogWithTag(
                "Event published successfully to EventBridge. EventId: ${result.entries().firstOrNull()?.eventId()}",
                executionMode
            )

        } catch (e: Exception) {
            // A null exception message shows up as the text "null" in this string.
            val errorMsg = "Failed to publish event to EventBridge event bus: ${e.message}"
            consoleLogWithTag(errorMsg, executionMode)
            // The tagged message becomes the Failure text in createClient, because createClient
            // catches this exception instead of letting it propagate.
            throw ContractException(errorMsg.withTag(executionMode))
        }
    }
}
