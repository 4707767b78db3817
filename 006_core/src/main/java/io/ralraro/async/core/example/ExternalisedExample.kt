package io.ralraro.async.core.example

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.impl.operation.model.Direction
import io.ralraro.async.core.impl.operation.model.Operation
import io.ralraro.async.core.impl.operation.model.OperationExchange
import io.ralraro.async.core.constants.EXAMPLES_DIR
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.message.AsyncMessage
import io.ralraro.async.core.message.MessagePattern
import io.ralraro.async.core.message.NamedExample
import io.ralraro.async.core.mismatch.MismatchException
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import java.io.File

/**
 * Example file as read from JSON. The key "publish" is accepted for receive and "subscribe" for
 * send.
 */
internal data class ExternalisedExample(
    @param:JsonProperty("name") val name: String,
    @param:JsonProperty("receive") @param:JsonAlias("publish") val receive: ExternalisedExamplePayload? = null,
    @param:JsonProperty("send") @param:JsonAlias("subscribe") val send: ExternalisedExamplePayload? = null,
) {
    /**
     * Only an example with neither message is rejected. An example with just one side still
     * becomes a single-operation exchange.
     */
    fun throwIfInvalidElseReturn(executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExample {
        if (send == null && receive == null)
            throw ContractException(
                withTag(
                    "Invalid example: '$name'. The example should contain at least one of the send or " +
                            "receive messages", executionMode
                )
            )
        return this
    }

    fun receiveOperation(
        messagePattern: MessagePattern?,
        messageValue: AsyncMessage?,
        operationId: String? = ""
    ): Operation? {
        // Gives null when the example has no receive side or when no pattern or message was
        // resolved for it. The caller drops the example only when both sides are null.
        if (receive == null || messagePattern == null || messageValue == null) return null
        return Operation(
            name,
            Direction.RECEIVE,
            receive.topic,
            messagePattern,
            NamedExample(name, messageValue),
            operationId ?: ""
        )
    }

    fun sendOperation(
        messagePattern: MessagePattern?,
        messageValue: AsyncMessage?,
        operationId: String? = ""
    ): Operation? {
        if (send == null || messagePattern == null || messageValue == null) return null
        return Operation(
            name,
            Direction.SEND,
            send.topic,
            messagePattern,
            NamedExample(name, messageValue),
            operationId ?: ""
        )
    }

    companion object {
        fun from(file: File, executionMode: ExecutionMode): ExternalisedExample {
            // Parse errors and validation errors are both rethrown as ContractException with the
            // file name. Only the original message is kept, not the cause.
            return try {
                ObjectMapper()
                    .registerModule(KotlinModule.Builder().build())
                    .readValue(file, ExternalisedExample::class.java)
                    .throwIfInvalidElseReturn(executionMode)
            } catch (e: Exception) {
                throw ContractException(
                    withTag(
                        "Error while loading the example '${file.name}':$newLine${e.message}",
                        executionMode
                    )
                )
            }
        }

        /**
         * Examples from the directory next to the spec come first, followed by those under
         * EXAMPLES_DIR.
         */
        private fun loadExternalisedExamples(
            file: File,
            mode: ExecutionMode
        ): List<ExternalisedExample> =
            loadExternalisedExamplesFromImplicitDir(file, mode) +
                    loadExternalisedExamplesFromDefaultDir(mode)

        private fun loadExternalisedExamplesFromDefaultDir(mode: ExecutionMode): List<ExternalisedExample> {
            val exampleDirFile = File(read(EXAMPLES_DIR))
            // Loading is skipped when the configured path does not exist.
            if (!exampleDirFile.exists()) return emptyList()

            consoleLogWithTag("Loading examples from externalised examples directory: ${exampleDirFile.name}", mode)
            return loadExternalisedExamplesFrom(exampleDirFile, mode)
        }

        private fun loadExternalisedExamplesFrom(
            file: File,
            mode: ExecutionMode
        ): List<ExternalisedExample> = file.walk().filter { it.isFile && it.extension == "json" }.map {
            from(it, mode).also { example ->
                consoleLogWithTag("Example read from '${example.name}'", mode)
            }
        }.toList()

        internal fun loadExternalisedExamplesFromImplicitDir(specFile: File, executionMode: ExecutionMode): List<ExternalisedExample> {
            val examplesDir = examplesDirFor(specFile) ?: return emptyList()
            consoleLogWithTag(
                "Loading examples from externalised examples directory: ${examplesDir.name}",
                executionMode
            )
            return loadExternalisedExamplesFrom(examplesDir, executionMode)
        }

        private fun examplesDirFor(file: File): File? {
            val canonicalFile = file.canonicalFile
            // For example, a spec at /a/order.yaml maps to /a/order_examples. That path is
            // absolute, so resolve returns it unchanged.
            val examplesDirName = "${canonicalFile.parent}/${canonicalFile.nameWithoutExtension}_examples"
            val dir = canonicalFile.parentFile.resolve(examplesDirName)
            return if (dir.exists() && dir.isDirectory) dir else null
        }

        fun externalExamplesBasedOperationExchanges(
            messagePatterns: List<MessagePattern>,
            resolver: Resolver,
            specFile: File,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>
        ): List<OperationExchange> {
            // Each example gets a receive operation and a send operation, built from the pattern
            // and exchange that its messages match. The operation ids are taken from the matched
            // exchanges and default to "" when none match.
            return loadExternalisedExamples(specFile, executionMode).map { example ->
                val asyncReceive = AsyncMessage.from(example.receive)
                val asyncSend = AsyncMessage.from(example.send)
                val receivePattern = asyncReceive?.matchingMessagePattern(messagePatterns, resolver, executionMode, example.name)
                val sendPattern = asyncSend?.matchingMessagePattern(messagePatterns, resolver, executionMode, example.name)

                val matchingReceiveOperationExchange =
                    asyncReceive?.matchingOperationExchange(operationExchanges, resolver) { it.operation() }
                val matchingSendOperationExchange = matchingOperationExchangeFor(
                    asyncSend, operationExchanges, resolver, executionMode
                )

                val receiveOperationId = matchingReceiveOperationExchange?.operation()?.operationId()
                val sendOperationId = matchingSendOperationExchange?.operation()?.operationId()

                example.receiveOperation(
                    receivePattern, asyncReceive, receiveOperationId
                ) to
                        example.sendOperation(
                            sendPattern, asyncSend, sendOperationId
                        )
            }.mapNotNull {
                val (receiveOperation, sendOperation) = it
                // When both sides are present they form one request/reply exchange. A lone side
                // forms a one-way exchange.
                when {
                    receiveOperation != null && sendOperation != null ->
                        OperationExchange(receiveOperation, sendOperation, executionMode)

                    receiveOperation != null -> OperationExchange(receiveOperation, executionMode = executionMode)
                    sendOperation != null -> OperationExchange(sendOperation, executionMode = executionMode)

                    else -> null
                }
            }
        }

        // Falls back to matching on the reply operation when the primary operation does not match
        private fun matchingOperationExchangeFor(
            message: AsyncMessage?,
            operationExchanges: List<OperationExchange>,
            resolver: Resolver,
            executionMode: ExecutionMode
        ): OperationExchange? {
            // The reply operation is tried only after the primary match throws MismatchException.
            // During that retry, an exchange without a reply operation raises ContractException.
            return try {
                message?.matchingOperationExchange(operationExchanges, resolver) { it.operation() }
            } catch (exception: MismatchException) {
                message?.matchingOperationExchange(operationExchanges, resolver) {
                    it.replyOperation() ?: throw ContractException(
                        withTag(
                            "Cannot find the matching operation exchange using replyOperation as it is null",
                            executionMode
                        )
                    )
                }
            }
        }
    }
}
