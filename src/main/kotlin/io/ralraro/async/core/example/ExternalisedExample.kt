/*
 * Loads message examples kept as JSON files outside the spec and turns them into operation
 * exchanges. Examples come from a directory beside the spec and from the EXAMPLES_DIR setting, and
 * `from` parses each file and rejects examples that have neither side.
 * `externalExamplesBasedOperationExchanges` converts each side's payload to a MessageValue. It
 * matches that value to a MessagePattern and to an existing OperationExchange to borrow its
 * operationId. It then builds Operations through `receiveOperation` and `sendOperation`, so a
 * receive and a send in one example become a single exchange, receive first.
 */
package io.ralraro.async.core.example

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.withTag
import io.ralraro.async.core.asyncapi2.EXAMPLES_SUFFIX
import io.ralraro.async.core.constants.EXAMPLES_DIR
import io.ralraro.async.core.constants.newLine
import io.ralraro.async.core.constants.read
import io.ralraro.async.core.message.value.MessagePattern
import io.ralraro.async.core.message.value.MessageValue
import io.ralraro.async.core.message.value.MessageExample
import io.ralraro.async.core.operation.Action
import io.ralraro.async.core.operation.Operation
import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.core.Resolver
import io.ralraro.core.pattern.ContractException
import io.ralraro.async.core.internal.exception.MismatchException
import java.io.File

/**
 * Jackson fills receive from the key receive or publish and send from send or subscribe; name has
 * no default, so a file without it fails to parse.
 */
data class ExternalisedExample(
    @JsonProperty("name")
    val name: String,
    @param:JsonAlias("publish")
    @param:JsonProperty("receive")
    val receive: ExternalisedExamplePayload? = null,
    @param:JsonAlias("subscribe")
    @param:JsonProperty("send")
    val send: ExternalisedExamplePayload? = null,
) {
    /**
     * Returns the same instance so the check can end a parse chain; mode only tags the error
     * message.
     */
    fun throwIfInvalidElseReturn(mode: ExecutionMode = ExecutionMode.NONE): ExternalisedExample {
        if (send == null && receive == null) throw ContractException(
            "Invalid example: '${this.name}'. The example should contain at least one of the send or receive messages".withTag(
                mode
            )
        )

        return this
    }

    /**
     * Yields null unless this example has a receive side and both the matched pattern and value
     * were found; a null operationId becomes an empty string, and the topic comes from the receive
     * payload, not from the pattern.
     */
    fun receiveOperation(messagePattern: MessagePattern?, messageValue: MessageValue?, operationId: String? = ""): Operation? {
        if (receive == null || messagePattern == null || messageValue == null) return null

        return Operation(
            name = this.name,
            action = Action.RECEIVE,
            topic = receive.topic,
            messagePattern = messagePattern,
            messageExample = MessageExample(this.name, messageValue),
            operationId = operationId.orEmpty(),
        )
    }

    /**
     * Mirrors receiveOperation for the send side, with Action.SEND and the send payload's topic.
     */
    fun sendOperation(messagePattern: MessagePattern?, messageValue: MessageValue?, operationId: String? = ""): Operation? {
        if (send == null || messagePattern == null || messageValue == null) return null

        return Operation(
            name = this.name,
            action = Action.SEND,
            topic = send.topic,
            messagePattern = messagePattern,
            messageExample = MessageExample(this.name, messageValue),
            operationId = operationId.orEmpty(),
        )
    }

    companion object {
        fun from(file: File, mode: ExecutionMode): ExternalisedExample {
            try {
                // A new mapper with the Kotlin module is built for each file, so constructor
                // defaults and nullable parameters apply.
                return ObjectMapper().registerModule(KotlinModule.Builder().build())
                    .readValue(file, ExternalisedExample::class.java).throwIfInvalidElseReturn(mode)
            } catch (e: Exception) {
                // Both parse errors and the validation error land here, so the message names the
                // file; one bad file aborts the whole load, since the loaders do not catch this.
                throw ContractException(
                    "Error while loading the example '${file.name}':$newLine${e.message}".withTag(mode)
                )
            }
        }

        fun loadExternalisedExamples(
            directory: File,
            mode: ExecutionMode,
        ): List<ExternalisedExample> = loadExternalisedExamplesFromImplicitDir(directory, mode) + loadExternalisedExamplesFromExplicitDir(mode)

        internal fun loadExternalisedExamplesFromImplicitDir(
            directory: File,
            mode: ExecutionMode,
        ): List<ExternalisedExample> {
            // No directory beside the spec means no implicit examples and no log line.
            val exampleDefaultDir = resolveExamplesDirectory(directory) ?: return emptyList()

            consoleLogWithTag("Loading examples from externalised examples directory: ${exampleDefaultDir.name}...", mode)
            return loadExternalisedExamplesFrom(exampleDefaultDir, mode)
        }

        // Examples under the EXAMPLES_DIR setting follow those next to the spec; a missing path adds none.
        internal fun loadExternalisedExamplesFromExplicitDir(mode: ExecutionMode): List<ExternalisedExample> {
            val exampleDirFile = File(read(EXAMPLES_DIR))
            if (!exampleDirFile.exists()) return emptyList()

            consoleLogWithTag("Loading examples from externalised examples directory: ${exampleDirFile.name}", mode)
            return loadExternalisedExamplesFrom(exampleDirFile, mode)
        }

        fun externalExamplesBasedOperationExchanges(
            messagePatterns: List<MessagePattern>,
            resolver: Resolver,
            file: File,
            mode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
        ): List<OperationExchange> {
            // Each example yields a pair of optional receive and send Operations; a side whose
            // payload or pattern is absent stays null, while a missing exchange only leaves its
            // operationId empty.
            return loadExternalisedExamples(file, mode).map {
                val exampleReceive = MessageValue.fromPayload(it.receive)
                val exampleSend = MessageValue.fromPayload(it.send)
                val messagePatternReceive = exampleReceive
                    ?.matchPattern(messagePatterns, resolver, mode, it.name)
                val messagePatternSend = exampleSend
                    ?.matchPattern(messagePatterns, resolver, mode, it.name)
                // The receive side is matched only against each exchange's operation, whereas the
                // send side also tries replyOperation.
                val operationExchangeReceive = exampleReceive?.selectMatchingMessageBy(operationExchanges, resolver) { it.operation }
                val operationExchangeSend = exampleSend?.matchingOperationExchangeFor(operationExchanges, resolver, mode)
                val operationReceive = it.receiveOperation(
                    messagePatternReceive,
                    exampleReceive,
                    operationId = operationExchangeReceive?.operation?.operationId,
                )
                val operationSend = it.sendOperation(
                    messagePatternSend,
                    exampleSend,
                    operationId = operationExchangeSend?.operation?.operationId,
                )
                operationReceive to operationSend
            }.mapNotNull { (before, after) ->
                when {
                    // Example: receive and send both present give one exchange with receive as its
                    // operation and send as the second argument; only send gives an exchange whose
                    // operation is the send; neither is dropped.
                    before != null && after != null -> OperationExchange(before, after, executionMode = mode)
                    before != null -> OperationExchange(operation = before, executionMode = mode)
                    after != null -> OperationExchange(operation = after, executionMode = mode)
                    else -> null
                }
            }
        }

        // Falls back to matching on the reply operation when the operation itself does not match
        private fun MessageValue.matchingOperationExchangeFor(
            operationExchanges: List<OperationExchange>,
            resolver: Resolver,
            mode: ExecutionMode
        ): OperationExchange? = try {
            this.selectMatchingMessageBy(operationExchanges, resolver) { it.operation }
        } catch (_: MismatchException) {
            // An exchange with a null replyOperation makes the selector throw a ContractException
            // rather than supply a candidate.
            this.selectMatchingMessageBy(operationExchanges, resolver) {
                it.replyOperation ?: throw ContractException(
                    "Cannot find the matching operation exchange using replyOperation as it is null".withTag(mode)
                )
            }
        }

        /**
         * Walks the directory tree recursively, subfolders included, keeping regular files whose
         * extension equals json exactly; the log line shows the example's name field rather than
         * the file name.
         */
        private fun loadExternalisedExamplesFrom(
            directory: File,
            mode: ExecutionMode,
        ): List<ExternalisedExample> = directory.walk()
            .filter { file -> file.isFile && file.extension == "json" }
            .map { file ->
                from(file, mode).also { example ->
                    consoleLogWithTag("Example read from '${example.name}'", mode)
                }
            }
            .toList()

        private fun resolveExamplesDirectory(file: File): File? {
            // Example: /specs/orders.yaml gives /specs/orders followed by EXAMPLES_SUFFIX; since
            // exampleBaseFileName is already absolute, resolve returns it unchanged instead of
            // nesting it under parentDir.
            val examplesDir = file.canonicalFile
                .let { specFile ->
                    val parentDir = specFile.parentFile
                    val exampleBaseFileName = specFile.parent + "/" + specFile.nameWithoutExtension
                    parentDir.resolve("$exampleBaseFileName$EXAMPLES_SUFFIX")
                }

            // A plain file with that name is ignored, giving null.
            return examplesDir.takeIf { it.exists() && it.isDirectory }
        }
    }
}
