/*
 * Publishes messages to AWS SNS topics as an AsyncClient and rejects any attempt to subscribe.
 * Construction first configures SDK logging, then builds one SnsClient from the region in
 * clientSettings.adminProps, an optional endpoint override and credentials from AwsSdkConfig.
 * createClient picks the message, finds the topic ARN by name through a per-instance cache filled
 * from listTopics, publishes, and wraps the outcome with the elapsed milliseconds in an
 * AsyncResult. Lookup and publish errors surface as ContractException and become a failed result
 * instead of propagating. stop closes the SDK client.
 */
package io.ralraro.async.amqp

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.AsyncProtocol
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.debugLogWithTag
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.config2.AsyncClientServerConfig
import io.ralraro.async.message.MessageValue
import io.ralraro.async.messaging.AwsSdkConfig
import io.ralraro.async.messaging.SnsMessageBuilder
import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.MessageResult
import io.ralraro.async.withTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import org.joda.time.Instant
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sns.SnsClient
import software.amazon.awssdk.services.sns.model.NotFoundException
import java.net.URI

/**
 * AWS SNS (Simple Notification Service) client for sending messages to SNS topics.
 *
 * NOTE: Subscription is not supported for SNS as it is a push-based notification service.
 * This client only supports publishing messages to SNS topics.
 */
class SnsMessenger(
    endpoint: String,
    private val executionMode: ExecutionMode,
    private val resolver: Resolver,
    private val verbose: Boolean = true,
    override val timeoutConfig: TimeoutConfig,
    override val externalConfig: AsyncExternalConfig,
    private val configStore: AsyncClientServerConfig,
    override val protocol: AsyncProtocol = AsyncProtocol.SNS_PROTOCOL,
) : AsyncClient {
    /**
     * Maps topic name to ARN. A name is stored only after a successful lookup, because getOrPut
     * stores nothing when its block throws, so a missing topic is looked up again on the next
     * call.
     */
    private val topicArns = mutableMapOf<String, String>()

    init {
        // Init blocks run in declaration order, so logging is configured before the SnsClient
        // below is built.
        AwsSdkConfig.configureLogging("sns", verbose)
    }

    override val clientSettings: AsyncClientServerConfig get() = this.configStore

    private val snsClient: SnsClient

    init {
        // The region is used only when adminProps holds a String under "region"; a missing value
        // or one of another type falls back to us-east-1.
        val region = Region.of((clientSettings.adminProps["region"] as? String) ?: "us-east-1")
        val snsClientBuilder = SnsClient.builder().region(region)

        // A blank endpoint keeps the SDK's default regional endpoint, and a string that URI.create
        // rejects, such as one containing a space, is logged and ignored.
        if (endpoint.isNotBlank()) {
            try {
                val endpointUri = URI.create(endpoint)
                snsClientBuilder.endpointOverride(endpointUri)
            } catch (e: Exception) {
                consoleLogWithTag("Invalid SNS endpoint URI: $endpoint. Using default endpoint.", executionMode)
            }
        }

        snsClientBuilder.credentialsProvider(AwsSdkConfig.createCredentialsProvider(clientSettings))

        snsClient = snsClientBuilder.build()
        debugLogWithTag("SNS Client initialized with endpoint: $endpoint", executionMode)
    }

    private fun logTopic(topic: String) {
        consoleLogWithTag("Using SNS topic: $topic", executionMode)
    }

    override fun createClient(
        operation: Operation,
        exchange: OperationExchange,
        message: MessageValue?,
    ): AsyncResult {
        val startTime = Instant.now()
        // An explicitly passed message takes precedence; otherwise the message is resolved from
        // the operation.
        val msg = message ?: operation.resolveMessageValue(resolver)

        if (verbose) {
            consoleLogWithTag("Publishing a message to SNS topic '${operation.channelAddress}':\n${msg.toReport()}", executionMode)
        }

        return try {
            val topicArn = getTopicArn(operation.channelAddress)
            logTopic(topicArn)
            sendPublishRequest(topicArn, msg)
            val endTime = Instant.now()
            // Duration is the difference of the two instants in milliseconds, e.g. 1000 and 1250
            // give 250. Only the success result is created with the operation's messagePattern.
            AsyncResult(
                actualMessageResult = MessageResult.create(msg, Result.Success(), AsyncProtocol.SNS_PROTOCOL, operation.messagePattern),
                operationExchange = exchange,
                duration = endTime.millis - startTime.millis
            )
        } catch (e: Exception) {
            val endTime = Instant.now()
            // The exception is not rethrown; its message, or a generic text when it has none,
            // becomes the failure reason.
            AsyncResult(
                actualMessageResult = MessageResult.create(msg, Result.Failure(e.message ?: "Some error occurred while publishing the message"), AsyncProtocol.SNS_PROTOCOL),
                operationExchange = exchange,
                duration = endTime.millis - startTime.millis
            )
        }
    }

    override fun startListening(subscriberThreadName: String, mode: ExecutionMode, topic: String, onMessage: (MessageValue) -> Unit): Thread {
        // SNS is a push-based notification service and does not support subscribing/polling.
        // Only publishing is supported.
        throw UnsupportedOperationException(
            "Subscription is not supported for SNS in Ralraro Async. " +
            "SNS is a push-based notification service and does not support polling/subscribing like Kafka or SQS. " +
            "SNS can only be used for publishing messages. " +
            "If you need to consume messages, consider using SQS with an SNS-to-SQS subscription in your AWS infrastructure."
        )
    }

    override fun stop() {
        // No listeners are ever started: only the SDK client is closed
        runCatching { snsClient.close() }
    }

    /**
     * Any failure while building the request or publishing is logged, then rethrown as a tagged
     * ContractException, which createClient converts into a failed result.
     */
    private fun sendPublishRequest(topicArn: String, message: MessageValue) {
        try {
            val publishRequest = SnsMessageBuilder().createRequest(topicArn, message)
            val publishResponse = snsClient.publish(publishRequest)
            consoleLogWithTag("Message published successfully to SNS topic. MessageId: ${publishResponse.messageId()}", executionMode)
        } catch (e: Exception) {
            val errorMessage = "Failed to publish message to SNS topic: ${e.message}"
            consoleLogWithTag(errorMessage, executionMode)
            throw ContractException(errorMessage.withTag(executionMode))
        }
    }

    private fun getTopicArn(topic: String): String {
        return topicArns.getOrPut(topic) {
            try {
                // Topic ARNs end with ":<topic name>"
                val matchingTopic = snsClient.listTopics().topics().firstOrNull { it.topicArn().endsWith(":$topic") }

                // The first ARN whose suffix matches wins, and only the topics in the single
                // listTopics response are searched.
                matchingTopic?.topicArn() ?: throw ContractException("Topic '$topic' does not exist. Please create it first.")
            } catch (e: NotFoundException) {
                throw ContractException("Topic '$topic' does not exist. Please create it first.")
            } catch (e: Exception) {
                // This also catches the ContractException thrown just above, so a missing topic
                // reports "Failed to get topic ARN for 'x': Topic 'x' does not exist. Please
                // create it first."
                throw ContractException("Failed to get topic ARN for '$topic': ${e.message}")
            }
        }
    }
}
