/*
 * Loads async example JSON files from example directories, parses them into ExternalisedExample
 * objects and matches each one against the spec's operation exchanges. collectExampleDirs picks
 * the directories: the sibling examples directory of the spec, explicit paths, the
 * RALRARO_KAFKA_EXAMPLES_DIR setting and the config directories for the current execution mode.
 * Each directory is walked recursively and every .json file in it is parsed with Jackson. In
 * strict mode an invalid file throws a ContractException; otherwise it is logged and dropped.
 * externalExamplesBasedOperationExchanges then runs operationExchangeForExample on each example.
 * That method picks the exchanges whose topics fit the example's shape and lets
 * ExternalisedExampleValidator build the final exchange. Strict mode is taken from the config and
 * depends on the execution mode: TEST and MOCK read their own flags, and every other mode is never
 * strict.
 */
package io.ralraro.async.example

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.constants.RALRARO_KAFKA_EXAMPLES_DIRS
import io.ralraro.async.constants.newLine
import io.ralraro.async.constants.read
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.consoleLogWarningWithTag
import io.ralraro.async.withTag
import io.ralraro.async.contract.Channel
import io.ralraro.async.contract.EXAMPLES_DIR
import io.ralraro.async.exchange.Action
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.MessageValue
import io.ralraro.async.message.NamedMessageExample
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnFailure
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.value.Value
import io.ralraro.enterprise.fixture.model.Fixture
import java.io.File

/**
 * In JSON the key "publish" is also read as receive, and "subscribe" is also read as send. name
 * has no default, so a file without it fails to parse.
 */
data class ExternalisedExample(
    @JsonProperty("name") val name: String,
    @JsonAlias("publish") @JsonProperty("receive") val receive: ExternalisedExamplePayload? = null,
    @JsonAlias("subscribe") @JsonProperty("send") val send: ExternalisedExamplePayload? = null,
    @JsonProperty("retry") val retry: ExternalisedExamplePayload? = null,
    @JsonProperty("dlq") val dlq: ExternalisedExamplePayload? = null,
    @JsonProperty("before") val before: List<Fixture>? = null,
    @JsonProperty("after") val after: List<Fixture>? = null,
    @JsonProperty("id") val id: String? = null
) {
    /**
     * Returns the example itself so the check can be chained after Jackson parsing. An example
     * that has only retry or dlq, with neither send nor receive, is rejected.
     */
    fun throwIfInvalidElseReturn(executionMode: ExecutionMode = ExecutionMode.NONE): ExternalisedExample {
        if (send == null && receive == null) {
            throw ContractException("Invalid example: '$name'. The example should contain at least one of the send or receive messages".withTag(executionMode))
        }

        return this
    }

    /**
     * Builds an operation only when the example has a receive payload and both the pattern and the
     * value are given; otherwise it returns null. A null operationId becomes an empty string, and
     * the example's name is used as the message example name.
     */
    fun receiveOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: Channel
    ): Operation? {
        if (receive != null && messagePattern != null && messageValue != null) {
            return Operation(name, Action.RECEIVE, channel, messagePattern, NamedMessageExample(name, messageValue), operationId ?: "")
        }
        return null
    }

    /**
     * Works like receiveOperation, but depends on the send payload and produces Action.SEND.
     */
    fun sendOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: Channel
    ): Operation? {
        if (send != null && messagePattern != null && messageValue != null) {
            return Operation(name, Action.SEND, channel, messagePattern, NamedMessageExample(name, messageValue), operationId ?: "")
        }
        return null
    }

    /**
     * A retry message is modelled as a received message, so it uses Action.RECEIVE, the same as
     * receive and dlq.
     */
    fun retryOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: Channel
    ): Operation? {
        if (retry != null && messagePattern != null && messageValue != null) {
            return Operation(name, Action.RECEIVE, channel, messagePattern, NamedMessageExample(name, messageValue), operationId ?: "")
        }
        return null
    }

    fun dlqOperation(
        messagePattern: MessagePattern?,
        messageValue: MessageValue?,
        operationId: String? = "",
        channel: Channel
    ): Operation? {
        if (dlq != null && messagePattern != null && messageValue != null) {
            return Operation(name, Action.RECEIVE, channel, messagePattern, NamedMessageExample(name, messageValue), operationId ?: "")
        }
        return null
    }

    companion object {
        /**
         * Pairs a parsed example with the file it came from.
         */
        data class ExternalisedExampleFile(
            val file: File,
            val example: ExternalisedExample
        )

        /**
         * Reads the whole file as text. The file name, including its extension, is used as the
         * example name in error messages.
         */
        fun from(
            file: File,
            executionMode: ExecutionMode,
            strictMode: Boolean = false
        ): ExternalisedExample? {
            return parseExample(file.readText(), executionMode, file.name, strictMode)
        }

        /**
         * Turns the Value into its string literal form and parses that as example JSON, using the
         * name the caller supplies for error messages.
         */
        fun from(
            value: Value,
            executionMode: ExecutionMode,
            name: String,
            strictMode: Boolean = false
        ): ExternalisedExample? {
            return parseExample(value.toStringLiteral(), executionMode, name, strictMode)
        }

        private fun parseExample(
            json: String,
            executionMode: ExecutionMode,
            exampleName: String,
            strictMode: Boolean = false
        ): ExternalisedExample? {
            return try {
                // A new ObjectMapper with KotlinModule is built on every call so that Kotlin
                // constructor defaults and nullability apply. The ContractException thrown by the
                // validity check is also caught below and wrapped.
                ObjectMapper().registerModule(KotlinModule.Builder().build()).readValue(json, ExternalisedExample::class.java).throwIfInvalidElseReturn(executionMode)
            } catch (e: Exception) {
                val failureMessage = "Async example '$exampleName' is invalid due the following reason/s:${newLine}${e.message}"
                // Any exception is caught, whether from bad JSON, a missing name or a failed
                // validity check. In strict mode it is rethrown as a ContractException; otherwise
                // it is logged and null is returned.
                if (strictMode) {
                    throw ContractException(failureMessage)
                }

                consoleLogWithTag("$failureMessage \nThis example will be ignored!", executionMode)
                null
            }
        }

        /**
         * Unlike loadExternalisedExamples, this never throws for an invalid file. Each .json file
         * becomes a result, and a failed file keeps its error text in parseError. A directory
         * reached through two different path strings is walked once for each of them.
         */
        fun loadExternalisedExampleFilesIncludingInvalid(
            specFile: File,
            executionMode: ExecutionMode = ExecutionMode.NONE,
            explicitExamplesDirPaths: List<String> = emptyList()
        ): List<ExternalisedExampleFileResult> {
            return collectExampleDirs(specFile, executionMode, explicitExamplesDirPaths)
                .asSequence()
                .flatMap { it.walkFiles() }
                .filter { it.isJsonFile() }
                .toList()
                .map { file -> file.parseLenient(executionMode) }
        }

        fun loadExternalisedExamples(
            specFile: File,
            executionMode: ExecutionMode,
            explicitExamplesDirPaths: List<String> = emptyList(),
            ralraroConfig: RalraroConfig = ralraroConfig(),
        ): List<ExternalisedExample> {
            // Works out strict mode from the config for this spec and execution mode before
            // loading.
            return loadExternalisedExamplesFromExplicitDir(specFile, executionMode, explicitExamplesDirPaths, ralraroConfig.isStrictMode(specFile, executionMode))
        }

        internal fun loadExternalisedExamplesFromExplicitDir(
            specFile: File,
            executionMode: ExecutionMode,
            explicitExamplesDirPaths: List<String> = emptyList(),
            strictMode: Boolean = false
        ): List<ExternalisedExample> {
            val allDirs = collectExampleDirs(specFile, executionMode, explicitExamplesDirPaths)

            // Concatenates the examples directory by directory. The result follows the directory
            // order from collectExampleDirs, then walk order inside each directory.
            return allDirs.fold(emptyList()) { acc, file ->
                consoleLogWithTag("Loading examples from externalised examples directory: ${file.name}", executionMode)
                acc + file.loadExamplesFromFiles(executionMode, strictMode)
            }
        }

        /**
         * Creates a new failure that carries the given message and keeps only the isPartial flag
         * of the original failure. The type parameter lets it fit any ReturnValue type.
         */
        fun <T> validationFailure(
           failure: Result.Failure,
           message: String
        ): HasFailure<T> {
            return HasFailure(Result.Failure(message = message, isPartial = failure.isPartial))
        }

        fun operationExchangeForExample(
            resolver: Resolver,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            example: ExternalisedExample,
            strictMode: Boolean = false
        ): ReturnValue<OperationExchange> {
            // An exchange matches only when its topics line up with exactly the messages the example defines
            val matchingExchanges = operationExchanges.filter { operationExchange ->
                when {
                    // Send-only example: the exchange must publish on the send topic and must have
                    // no reply, retry or dlq operation.
                    example.send != null && example.receive == null && example.retry == null && example.dlq == null ->
                        operationExchange.operation.channelAddress == example.send.topic &&
                                operationExchange.replyOperation == null &&
                                operationExchange.retryOperation == null &&
                                operationExchange.dlqOperation == null

                    example.receive != null && example.send == null && example.retry == null && example.dlq == null ->
                        operationExchange.operation.channelAddress == example.receive.topic &&
                                operationExchange.replyOperation == null &&
                                operationExchange.retryOperation == null &&
                                operationExchange.dlqOperation == null

                    // Receive plus send: the reply operation must use the send topic. The
                    // exchange's retry and dlq operations are not checked here.
                    example.receive != null && example.send != null && example.retry == null && example.dlq == null ->
                        operationExchange.operation.channelAddress == example.receive.topic &&
                                operationExchange.replyOperation?.channelAddress == example.send.topic

                    // Example: receive "orders" with retry "orders-retry" matches an exchange
                    // whose operation address is "orders" and whose retry operation address is
                    // "orders-retry".
                    example.receive != null && example.retry != null && example.send == null && example.dlq == null ->
                        operationExchange.operation.channelAddress == example.receive.topic &&
                                operationExchange.retryOperation?.operation?.channelAddress == example.retry.topic

                    example.receive != null && example.dlq != null && example.send == null && example.retry == null ->
                        operationExchange.operation.channelAddress == example.receive.topic &&
                                operationExchange.dlqOperation?.operation?.channelAddress == example.dlq.topic

                    example.receive != null && example.retry != null && example.send != null && example.dlq == null ->
                        operationExchange.operation.channelAddress == example.receive.topic &&
                                operationExchange.retryOperation?.operation?.channelAddress == example.retry.topic &&
                                operationExchange.replyOperation?.channelAddress == example.send.topic

                    example.receive != null && example.retry != null && example.dlq != null && example.send == null ->
                        operationExchange.operation.channelAddress == example.receive.topic &&
                                operationExchange.retryOperation?.operation?.channelAddress == example.retry.topic &&
                                operationExchange.dlqOperation?.operation?.channelAddress == example.dlq.topic

                    else -> false
                }
            }

            // When no exchange has the right topics, a warning is logged unless strict mode is on,
            // and the no-match description is returned as the failure.
            if (matchingExchanges.isEmpty()) {
                val message = describeNoMatch(example)
                warnUnless(message, executionMode, strictMode)
                return HasFailure(message)
            }

            // Every matching exchange is validated, even though only one result will be kept.
            val collected = matchingExchanges.map { operationExchange ->
                ExternalisedExampleValidator.validateAndBuildOperationExchange(
                    opExchange = operationExchange,
                    example = example,
                    resolver = resolver,
                    executionMode = executionMode,
                )
            }

            // The first success wins, in the order of operationExchanges. Later successes and all
            // failures are discarded.
            collected.firstOrNull { it is HasValue<*> }?.let { return it }

            val failures = collected.filterIsInstance<HasFailure<*>>().map { it.failure }
            // When no result is a HasFailure either, the example is reported as matching nothing.
            if (failures.isEmpty()) {
                val message = describeNoMatch(example)
                warnUnless(message, executionMode, strictMode)
                return HasFailure(message)
            }

            // All failures are merged into one report. The !! and the cast assume that merging a
            // non-empty list yields a Result.Failure; if it does not, an exception is thrown here.
            val failure = Result.fromFailures(failures)!! as Result.Failure
            val failureMessage = failure.reportString()
            // In VALIDATE mode no warning is logged, and the failure is only returned.
            if (executionMode != ExecutionMode.VALIDATE) {
                warnUnless(failureMessage, executionMode, strictMode)
            }
            return validationFailure(
                failure = failure,
                message = failureMessage
            )
        }

        /**
         * A missing payload appears as "null". For a receive-only example on "orders", the text
         * ends with "(receive: orders), (send: null), (retry: null), (dlq: null)".
         */
        private fun describeNoMatch(example: ExternalisedExample): String {
            return buildString {
                append("Invalid example '${example.name}': No operation in the spec matched with this example with topics")
                append(" (receive: ${example.receive?.topic})")
                append(", (send: ${example.send?.topic})")
                append(", (retry: ${example.retry?.topic})")
                append(", (dlq: ${example.dlq?.topic})")
            }
        }

        fun externalExamplesBasedOperationExchanges(
            resolver: Resolver,
            specFile: File,
            executionMode: ExecutionMode,
            operationExchanges: List<OperationExchange>,
            ralraroConfig: RalraroConfig = ralraroConfig(),
            examples: List<ExternalisedExample> = loadExternalisedExamples(
                specFile = specFile,
                executionMode = executionMode,
                ralraroConfig = ralraroConfig,
            ),
        ): List<OperationExchange> {
            val strictMode = ralraroConfig.isStrictMode(specFile, executionMode)
            // map is eager, so every example is matched before any failure is looked at. In strict
            // mode the first failing example, in list order, throws. Otherwise failing examples
            // are dropped, so the result can be shorter than examples.
            return examples
                .map { operationExchangeForExample(resolver, executionMode, operationExchanges, it, strictMode) }
                .mapNotNull { result ->
                    when (result) {
                        is HasValue -> result.value
                        is ReturnFailure -> {
                            if (strictMode) {
                                throw ContractException(result.toFailure().reportString())
                            }
                            null
                        }
                    }
                }
        }

        /**
         * A null flag counts as false. TEST reads testStrictMode, MOCK reads the stub setting for
         * this spec, and every other mode is never strict.
         */
        private fun RalraroConfig.isStrictMode(specFile: File, executionMode: ExecutionMode): Boolean {
            return when (executionMode) {
                ExecutionMode.TEST -> testStrictMode == true
                ExecutionMode.MOCK -> getStubStrictMode(specFile) == true
                else -> false
            }
        }

        /**
         * Examples that are invalid have already been dropped, or have thrown in strict mode,
         * inside from, so only parsed examples remain.
         */
        private fun File.loadExamplesFromFiles(executionMode: ExecutionMode, strictMode: Boolean): List<ExternalisedExample> {
            return listExampleFiles(this, executionMode, strictMode).map { it.example }
        }

        /**
         * walk goes top-down and also yields the directories themselves, so callers filter out
         * everything that is not a JSON file.
         */
        private fun File.walkFiles(): Sequence<File> {
            return walk()
        }

        private fun listExampleFiles(directory: File, executionMode: ExecutionMode, strictMode: Boolean): List<ExternalisedExampleFile> {
            // The sequence is lazy until toList, so each file is read and logged as the walk
            // reaches it.
            return directory.walk().filter { it.isJsonExampleFile() }.mapNotNull { file ->
                readExampleFile(executionMode, strictMode, file)
            }.toList()
        }

        // Looks for a "<spec name>_examples" directory next to the spec file
        private fun File.findExamplesDirFor(): File? {
            // canonicalFile makes the path absolute, so a spec given by a bare name still has a
            // parentFile.
            val specFile = canonicalFile

            // The result is already an absolute path, and resolve returns a rooted path unchanged.
            // For /specs/orders.yaml this is /specs/orders followed by EXAMPLES_DIR.
            val examplesDirName = "${specFile.parentFile}/${specFile.nameWithoutExtension}$EXAMPLES_DIR"
            val pathFile = specFile.parentFile.resolve(examplesDirName)

            return if (pathFile.exists() && pathFile.isDirectory) pathFile else null
        }

        private fun collectExampleDirs(
            specFile: File,
            executionMode: ExecutionMode,
            explicitDirs: List<String>,
        ): List<File> {
            // The config is read fresh here. TEST and MOCK use the directories configured for this
            // spec, and every other mode uses the general examples list.
            val configDirs = when (executionMode) {
                ExecutionMode.TEST -> ralraroConfig().getTestExampleDirs(specFile)
                ExecutionMode.MOCK -> ralraroConfig().getStubExampleDirs(specFile)
                else -> ralraroConfig().examples
            }
            // Sources are taken in this order: explicit paths, then the comma-separated
            // RALRARO_KAFKA_EXAMPLES_DIR value, then the config directories for the execution
            // mode.
            val allSources = explicitDirs.asSequence() +
                read(RALRARO_KAFKA_EXAMPLES_DIRS).split(",").asSequence() +
                configDirs.asSequence()

            // An unset environment variable reads as "", and splitting it gives [""], which the
            // blank filter removes. " a, b ,a" becomes a and b. distinct compares path strings
            // only.
            val sourceDirs = allSources
                .map(String::trim)
                .filter(String::isNotBlank)
                .distinct()
                .map(::File)
                .toList()

            // The sibling examples directory comes first. Paths that do not exist or are not
            // directories are dropped silently.
            return (listOfNotNull(specFile.findExamplesDirFor()) + sourceDirs)
                .filter { it.exists() && it.isDirectory }
        }

        /**
         * Lists one direction/topic pair for each payload present, always in the order receive,
         * send, retry, dlq.
         */
        private fun ExternalisedExample.operations(): List<ExternalisedExampleOperation> {
            return buildOperations(receive, send, retry, dlq)
        }

        private fun buildOperations(
            receive: ExternalisedExamplePayload?,
            send: ExternalisedExamplePayload?,
            retry: ExternalisedExamplePayload?,
            dlq: ExternalisedExamplePayload?,
        ): List<ExternalisedExampleOperation> = buildList {
            receive?.let { add(ExternalisedExampleOperation("receive", it.topic)) }
            send?.let { add(ExternalisedExampleOperation("send", it.topic)) }
            retry?.let { add(ExternalisedExampleOperation("retry", it.topic)) }
            dlq?.let { add(ExternalisedExampleOperation("dlq", it.topic)) }
        }

        /**
         * Parses the same way as parseExample but never throws. On failure the result is named
         * after the file without its extension, and it carries the exception message. The log line
         * uses the file name including its extension.
         */
        private fun File.parseLenient(executionMode: ExecutionMode): ExternalisedExampleFileResult {
            return try {
                val example = ObjectMapper()
                    .registerModule(KotlinModule.Builder().build())
                    .readValue(this, ExternalisedExample::class.java)
                    .throwIfInvalidElseReturn(executionMode)
                ExternalisedExampleFileResult(
                    file = this,
                    example = example,
                    name = example.name,
                    operations = example.operations(),
                    parseError = null
                )
            } catch (e: Exception) {
                consoleLogWithTag("Ignoring the invalid async example '$name' due the following reason/s:${newLine}${e.message}", executionMode)
                ExternalisedExampleFileResult(
                    file = this,
                    example = null,
                    name = nameWithoutExtension,
                    operations = emptyList(),
                    parseError = e.message
                )
            }
        }

        /**
         * The extension comparison is case-sensitive, so a file such as data.JSON is skipped.
         */
        private fun File.isJsonFile(): Boolean =
            isFile && extension == "json"

        private fun File.isJsonExampleFile(): Boolean {
            return isFile && extension == "json"
        }

        /**
         * Returns null for an invalid file in non-strict mode. The log line names the example by
         * its name field, not by its path.
         */
        private fun readExampleFile(
            executionMode: ExecutionMode,
            strictMode: Boolean,
            file: File
        ) = from(file, executionMode, strictMode)?.let { example ->
            consoleLogWithTag("Example read from '${example.name}'", executionMode)
            ExternalisedExampleFile(
                file = file,
                example = example
            )
        }
    }
}

/**
 * Logs a warning only when condition is false. Callers pass strictMode, so in strict mode the
 * warning is left out and the failure is reported by other means.
 */
internal fun warnUnless(message: String, mode: ExecutionMode, condition: Boolean) {
    if (!condition) consoleLogWarningWithTag(message, mode)
}
