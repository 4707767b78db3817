/*
 * Runs one operation of an async spec at runtime. sendMessage copies the operation's exchange with
 * the caller's headers and payload, adds the opposite operation as its reply only on request, and
 * runs it through one shared TopicSubscriber. receiveMessage waits on that same subscriber and
 * turns the reply back into a MessageValueDTO. Both calls first write the connection string to a
 * JVM-wide system property, so instances with different strings overwrite each other's value.
 */
package io.ralraro.async.api

import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.constants.HOST_CONNECTION_STRING
import io.ralraro.async.result.TopicSubscriber
import io.ralraro.async.message.MessageValue
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.value.Value

/**
 * Scenario API wrapper.
 * Lazily creates an executor from the operation's exchange context and
 * uses it to send and receive messages.
 */
class AsyncScenarioAPI(
    val operation: OperationDTO,
    val specificationApi: AsyncSpecificationAPI,
    val connectionString: String,
    val externalConfig: AsyncExternalConfig
) {
    /**
     * Built on the first send or receive and reused after that, so RalraroConfig is read only once
     * per instance.
     */
    private val executor: TopicSubscriber by lazy {
        TopicSubscriber(
            subscriberName = operation.exchange.describe(),
            verbose = true,
            scenario = operation.exchange,
            resolver = specificationApi.resolver,
            ralraroConfig = RalraroConfig.invoke(),
            topicConfig = specificationApi.specification,
            externalConfig = externalConfig
        )
    }

    fun sendMessage(message: MessageValueDTO, eagerSubscription: Boolean): Result {
        System.setProperty(HOST_CONNECTION_STRING, connectionString)
        val operationWithMessage = operation.operation.copy(
            messageExample = NamedMessageExample(
                name = "TODO",
                content = MessageValue(
                    headers = message.headers,
                    payload = message.payload,
                )
            ),
        )
        // The reply operation is kept only when eagerSubscription is true; otherwise, or when
        // there is no opposite operation, the copied exchange has no reply operation.
        val replyOperation = operation.oppositeDTO?.operation
            .takeIf { eagerSubscription }
        // The exchange is copied, so the stored operation DTO is left unchanged between calls.
        val exchange = operation.exchange.copy(
            operation = operationWithMessage,
            replyOperation = replyOperation,
        )

        return executor.runScenarioContext(exchange).toResult()
    }

    fun receiveMessage(expectedCorrelationId: Value? = null, timeout: Long? = null): MessageValueDTO {
        System.setProperty(HOST_CONNECTION_STRING, connectionString)
        // This local hides the operation property and holds the inner Operation, which the
        // following calls use for its patterns.
        val operation = operation.operation

        val response = executor.receiveMessage(
            operation,
            expectedCorrelationId,
            // Without a timeout, wait the configured reply timeout, or 10 s when none is set.
            TimeoutConfig(timeout ?: TimeoutConfig().messageWaitTimeout.takeIf { it > 0 } ?: 10_000L)
        )
        // Headers are read against headersPattern and the payload against messagePattern.
        val headers = response.parseHeaders(
            operation.headersPattern(),
            specificationApi.resolver
        )
        val payload = response.withSchema(operation.messagePattern)
        return MessageValueDTO(payload, headers)
    }
}
