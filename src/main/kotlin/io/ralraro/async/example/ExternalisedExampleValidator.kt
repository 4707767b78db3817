/*
 * Validates externalised message examples against an async contract and turns each matching
 * example into an OperationExchange. Batch validation loads the spec and the examples, warns about
 * duplicate names, and maps each example name to a Result. Each example is matched with a
 * mock-mode copy of the spec's resolver. Building an exchange validates the receive, send or
 * reply, retry and dlq sections in that order, stops at the first failing section, and then picks
 * the exchange shape from whichever operations were built. The interactive path retries once with
 * channel or topic references remapped between address and name when the first failure says no
 * spec operation matched.
 */
package io.ralraro.async.example

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.consoleLogWarningWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.exchange.Operation
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.async.core.messaging.exchange.dlq.DlqOperation
import io.ralraro.async.retry.RetryOperation
import io.ralraro.async.message.MessagePattern
import io.ralraro.async.message.MessageValue
import io.ralraro.async.pattern.AsyncFeatureMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.support.exceptions.MismatchException
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.HasFailure
import io.ralraro.core.pattern.HasValue
import io.ralraro.core.pattern.ReturnValue
import java.io.File

/**
 * A stateless object with no fields, so its functions depend only on their arguments and can be
 * called in any order or concurrently.
 */
object ExternalisedExampleValidator {
    
    /**
     * Validates externalised examples for a given contract file.
     * @param specFile the contract file to validate against
     * @param examplesDirPath optional directory to load examples from
     * @param executionMode execution mode
     * @return map from example name to Result (Success/Failure)
     */
    fun validateExamples(
            specFile: File,
            examplesDirPath: String? = null,
            executionMode: ExecutionMode = ExecutionMode.NONE
    ): Map<String, Result> {
        // Load features and operation exchanges
        val featureMetadata = AsyncSpec.loadSpec(
            SpecExecutionInfo.from(specFile), executionMode).featureMetadata

        // The exchanges and resolver are read once and shared by every example validated below.
        val opExchanges = featureMetadata.exchanges()
        val resolver = featureMetadata.resolver

        // Load all external examples
        val examples =
                ExternalisedExample.loadExternalisedExamples(
                        specFile,
                        executionMode,
                        listOf(examplesDirPath).filterNotNull()
                )

        // Duplicates are reported before the map is built because associate keeps only one entry
        // per name.
        logDuplicateExampleNamesAsWarning(examples, executionMode)

        // associate lets a later pair overwrite an earlier one with the same name: if two examples
        // are both named "a" and the first fails while the second passes, the map holds Success
        // for "a". Each example gets its own mock-mode copy of the resolver, and a ReturnValue
        // that is neither HasValue nor HasFailure becomes a generic schema-check failure.
        return examples.associate { example ->
            when (val assignment = ExternalisedExample.operationExchangeForExample(
                resolver.copy(mockMode = true), executionMode, opExchanges, example)) {
                is HasValue -> example.name to Result.Success()
                is HasFailure -> example.name to assignment.failure
                else ->
                    example.name to
                            Result.Failure(
                                    "Invalid example '${example.name}'. Failed to find the reason for failure. " +
                                            "Please check if the example is schema valid."
                            )
            }
        }
    }

    /**
     * Two lookup tables between a channel's address and its name, filled by buildTopicMappings.
     * Each table keeps the first pairing it sees for a key.
     */
    private data class TopicMappings(
        val addressToName: Map<String, String>,
        val nameToAddress: Map<String, String>
    )

    /**
     * Runs the same per-example check as validateExamples, but returns the built OperationExchange
     * or failure instead of a plain Result, so callers can use the exchange itself.
     */
    fun validateExample(
        example: ExternalisedExample,
        featureMetadata: AsyncFeatureMetadata,
        executionMode: ExecutionMode
    ): ReturnValue<OperationExchange> {
        val opExchanges = featureMetadata.exchanges()
        val resolver = featureMetadata.resolver

        return ExternalisedExample.operationExchangeForExample(
            resolver.copy(mockMode = true), executionMode, opExchanges,
            example
        )
    }

    /**
     * Validates the example for interactive.
     *
     * This method attempts to validate an ExternalisedExample and, if no operation in the spec
     * matched it, remaps its channel/topic references (by address or name) and validates
     * the remapped example again.
     *
     * @param example The external example to validate
     * @param featureMetadata The feature metadata containing operation exchanges
     * @param executionMode The execution mode
     * @return ReturnValue<OperationExchange> containing either a successful operation
     * exchange or a failure with detailed reason
     */
    fun validateExampleForInteractive(
        example: ExternalisedExample,
        featureMetadata: AsyncFeatureMetadata,
        executionMode: ExecutionMode
    ): ReturnValue<OperationExchange> {
        // The exchanges are needed again below to build the set of valid topics and the address
        // and name mappings for the remap.
        val operationExchanges = featureMetadata.exchanges()
        val validation = validateExample(example, featureMetadata, executionMode)
        // A success, or any other non-failure value, is returned at once without remapping.
        if (validation !is HasFailure) return validation
        // Only a failure whose report contains "No operation in the spec matched", in any letter
        // case, is worth remapping. Schema or correlation failures come back unchanged.
        if (!validation.failure.reportString().contains("No operation in the spec matched", ignoreCase = true)) {
            return validation
        }

        // Each topic is swapped between address and name only when the swapped form is one of the
        // spec's valid topics.
        val remappedExample = mapExampleTopics(example, operationExchanges)
        // Data-class equality: if no topic changed, a second attempt would fail the same way, so
        // the original failure is returned.
        if (remappedExample == example) return validation
        // The result of the second attempt is returned even if it also fails, so its failure
        // replaces the original one.
        return validateExample(remappedExample, featureMetadata, executionMode)
    }

    /**
     * Validates an operation exchange against an external example and builds a new OperationExchange. This
     * method checks if the operation exchange matches the criteria defined in the external example,
     * including message schemas, correlation IDs, and operation types.
     * ```
     * @param opExchange The operation exchange to validate
     * @param example The external example containing validation criteria
     * @param resolver The schema resolver for message validation
     * @param executionMode
     * @return ReturnValue<OperationExchange> containing either a successful operation
     *     exchange or a failure with detailed reason
     * ```
     */
    fun validateAndBuildOperationExchange(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        resolver: Resolver, executionMode: ExecutionMode
    ): ReturnValue<OperationExchange> {
        // The operationId is attached to the receive and send operations built from this example.
        val operationId =
                opExchange.operation.operationId

        // Convert examples to MessageValues for validation
        val receiveValue = MessageValue.fromExample(example.receive)
        // Each section of the example becomes a MessageValue. A null value makes the matching
        // build step below skip that section.
        val sendValue = MessageValue.fromExample(example.send)
        val retryValue = MessageValue.fromExample(example.retry)
        // Receive is built first because the reply step needs both the receive value and the built
        // receive operation for its correlation check.
        val dlqValue = MessageValue.fromExample(example.dlq)

        // Build and validate receive operation
        val receiveOperation =
            when (val result =
                    buildReceiveOperation(
                        opExchange = opExchange,
                        example = example,
                        messageValue = receiveValue,
                        operationId = operationId,
                        resolver = resolver
                    )
            ) {
                is HasValue -> result.value
                is HasFailure -> return HasFailure(result.failure)
                else -> null
            }

        // Build and validate reply operation
        val replyOperation =
            when (val result =
                    buildReplyOperation(
                        opExchange = opExchange,
                        example = example,
                        replyValue = sendValue,
                        receiveValue = receiveValue,
                        receiveOperation = receiveOperation,
                        operationId = operationId,
                        resolver = resolver
                    )
            ) {
                is HasValue -> result.value
                is HasFailure -> return HasFailure(result.failure)
                else -> null
            }

        // Build and validate retry operation
        val retryOperation =
            when (val result =
                    buildRetryOperation(
                        opExchange = opExchange,
                        example = example,
                        messageValue = retryValue,
                        resolver = resolver
                    )
            ) {
                is HasValue -> result.value
                is HasFailure -> return HasFailure(result.failure)
                else -> null
            }

        // Build and validate dlq operation
        val dlqOperation =
            when (val result =
                    buildDlqOperation(
                        opExchange = opExchange,
                        example = example,
                        messageValue = dlqValue,
                        resolver = resolver
                    )
            ) {
                is HasValue -> result.value
                is HasFailure -> return HasFailure(result.failure)
                else -> null
            }

        // An early return above means a failing section stops validation, so later sections are
        // never checked and no exchange is built.
        return buildOperationExchange(
            operation = receiveOperation,
            replyOperation = replyOperation,
            retryOperation = retryOperation,
            dlqOperation = dlqOperation,
            example = example,
            executionMode = executionMode,
            specFilePath = opExchange.specFile
        )
    }

    /**
     * Builds and validates a receive operation from the given spec if any. Validates message schema
     * and creates new operation with example details.
     */
    private fun buildReceiveOperation(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        messageValue: MessageValue?,
        operationId: String,
        resolver: Resolver
    ): ReturnValue<Operation?> {
        val opExchangeOperation = opExchange.operation

        return when {
            // An example without a receive section is not an error: the step yields an empty value
            // and the other sections decide the exchange shape.
            messageValue == null -> HasValue(null)
            else -> {
                val pattern = opExchangeOperation.messagePattern
                // The example message is matched against the spec operation's pattern, with the
                // mock-mode resolver passed in.
                when (val result = pattern.matchMessage(messageValue, resolver)) {
                    is Result.Failure -> {
                        // The receive failure fills only the receive part of the report. isPartial
                        // picks the "Warning" header instead of "Invalid example".
                        val report =
                            buildFailureReport(
                                example = example,
                                receiveResult = result,
                                isPartial = result.isPartial
                            )
                        ExternalisedExample.validationFailure(
                            failure = result,
                            message = report
                        )
                    }
                    else -> {
                        // The channel comes from the spec operation, not from the example's topic,
                        // so a remapped topic still ends up on the spec's channel.
                        val receiveOperation =
                            example.receiveOperation(
                                messagePattern = pattern,
                                messageValue = messageValue,
                                operationId = operationId,
                                channel = opExchangeOperation.channel
                            )
                        // A null from example.receiveOperation is turned into an explicit failure
                        // naming the example.
                        when (receiveOperation) {
                            null ->
                                HasFailure(
                                    "Invalid example '${example.name}': Failed to create receive operation"
                                )
                            else -> HasValue(receiveOperation)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and validates a reply (send) operation from the given spec if any. Builds the send
     * operation if no receive examples are provided.
     */
    private fun buildReplyOperation(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        replyValue: MessageValue?,
        receiveValue: MessageValue?,
        receiveOperation: Operation?,
        operationId: String,
        resolver: Resolver
    ): ReturnValue<Operation?> {
        return when {
            // No send section means no reply operation, so a receive-only example yields a one-way
            // exchange later.
            replyValue == null -> HasValue(null)
            // When the spec exchange has a reply operation, the send section is validated as that
            // reply, which also allows a correlation check against the receive section.
            opExchange.replyOperation != null -> {
                buildSendForReply(
                    opExchange,
                    example,
                    replyValue,
                    receiveValue,
                    receiveOperation,
                    operationId,
                    resolver
                )
            }
            // Without a spec reply operation, the send section is matched against the spec's main
            // operation, but only when the example has no receive section. With both sections
            // present, the send part is set aside and the step yields null.
            example.receive == null -> {
                // Build send operation if no receive exists
                buildSendOperation(
                    opExchange = opExchange,
                    example = example,
                    sendValue = replyValue,
                    operationId = operationId,
                    resolver = resolver
                )
            }
            else -> HasValue(null)
        }
    }

    private fun buildSendForReply(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        sendValue: MessageValue,
        receiveValue: MessageValue?,
        receiveOperation: Operation?,
        operationId: String,
        resolver: Resolver
    ): ReturnValue<Operation?> {
        // replyOperation supplies the pattern and channel for the send message, while the main
        // operation supplies the receive pattern for the correlation check.
        val replyOperation = opExchange.replyOperation
        val requestOperation = opExchange.operation

        // The non-null assertion relies on buildReplyOperation calling this only after checking
        // that replyOperation is not null.
        val replyMessagePattern = replyOperation!!.messagePattern

        when (
            val result =
                replyMessagePattern.matchMessage(sendValue, resolver)
        ) {
            is Result.Failure -> {
                val report =
                    buildFailureReport(
                        example = example,
                        sendResult = result,
                        isPartial = result.isPartial
                    )
                // The report is built with only the send result, so it contains just the 'send'
                // section.
                return ExternalisedExample.validationFailure(failure = result, message = report)
            }
            else -> {
                // Verify correlation between receive and send
                if (receiveValue != null && receiveOperation != null) {
                    // This check has no return value. A mismatch throws MismatchException, which
                    // leaves this method and its callers as an exception rather than as a
                    // HasFailure.
                    verifyCorrelationId(
                        receivePattern = requestOperation.messagePattern,
                        receiveValue = receiveValue,
                        sendPattern = replyMessagePattern,
                        sendValue = sendValue,
                        resolver = resolver
                    )
                }

                // The send operation is placed on the reply operation's channel and reuses the
                // operationId of the request operation.
                val exampleSend =
                    example.sendOperation(
                        messagePattern = replyMessagePattern,
                        messageValue = sendValue,
                        operationId = operationId,
                        channel = replyOperation.channel
                    )
                return when (exampleSend) {
                    null ->
                        HasFailure(
                            "Invalid example '${example.name}': Failed to create send operation"
                        )
                    else -> HasValue(exampleSend)
                }
            }
        }
    }

    /**
     * Builds and validates a send operation from the given spec if any. Creates new operation with
     * example details.
     */
    private fun buildSendOperation(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        sendValue: MessageValue,
        operationId: String,
        resolver: Resolver
    ): ReturnValue<Operation?> {
        // With no reply operation in the spec, the main operation is the send operation itself, so
        // its pattern and channel are used.
        val sendOperation = opExchange.operation

        val sendOperationMessagePattern = sendOperation.messagePattern

        when (
            val result =
                sendOperationMessagePattern.matchMessage(sendValue, resolver)
        ) {
            is Result.Failure -> {
                val report =
                    buildFailureReport(example = example, sendResult = result, isPartial = result.isPartial)
                return ExternalisedExample.validationFailure(failure = result, message = report)
            }
            else -> {
                val exampleSend =
                    example.sendOperation(sendOperationMessagePattern, sendValue, operationId, sendOperation.channel)

                return when (exampleSend) {
                    null ->
                        HasFailure(
                            "Invalid example '${example.name}': Failed to create send operation"
                        )
                    else -> HasValue(exampleSend)
                }
            }
        }
    }

    /**
     * Builds and validates a retry operation from the given spec if any. Creates new operation with
     * example details.
     */
    private fun buildRetryOperation(
            opExchange: OperationExchange,
            example: ExternalisedExample,
            messageValue: MessageValue?,
            resolver: Resolver
    ): ReturnValue<RetryOperation?> {
        val retryOp = opExchange.retryOperation
        // Retry is built only when both the example and the spec exchange have a retry part. A
        // retry section in an example whose spec has no retry operation is left out without any
        // error.
        return if (messageValue != null && retryOp != null) {
            val pattern = retryOp.operation.messagePattern
            // The failure message uses the header without the "Reason/s:" suffix, followed by its
            // own text starting with a space.
            when (val retryResult = pattern.matchMessage(messageValue, resolver)) {
                is Result.Failure ->
                    ExternalisedExample.validationFailure(
                        failure = retryResult,
                        message = buildExampleHeader(example, retryResult.isPartial) +
                                " 'retry' message match failed with following errors:" +
                                newLine + retryResult.reportString())
                else -> {
                    // The new operation takes the main operation's id and the retry channel. The
                    // resulting RetryOperation keeps the spec's maxAttempts and strategy, so the
                    // example supplies only the message.
                    example.retryOperation(
                        messagePattern = pattern,
                        messageValue = messageValue,
                        operationId = opExchange.operation.operationId,
                        channel = opExchange.retryOperation.operation.channel
                    )?.let { retryOperation ->
                        HasValue(RetryOperation(
                            retryOperation,
                            opExchange.retryOperation.maxAttempts,
                            opExchange.retryOperation.strategy
                        ))
                    } ?: HasFailure("Invalid example '${example.name}': Failed to create retry operation")
                }
            }
        } else {
            HasValue(null)
        }
    }

    /**
     * Builds and validates a dlq operation from the given spec if any. Creates new operation with
     * example details.
     */
    private fun buildDlqOperation(
        opExchange: OperationExchange,
        example: ExternalisedExample,
        messageValue: MessageValue?,
        resolver: Resolver
    ): ReturnValue<DlqOperation?> {
        val dlqOperation = opExchange.dlqOperation
        // Dlq follows the retry rule: both the example section and the spec's dlq operation must
        // exist, or the step yields null without an error.
        return if (messageValue != null && dlqOperation != null) {
            val pattern = dlqOperation.operation.messagePattern
            when (val result = pattern.matchMessage(messageValue, resolver)) {
                is Result.Failure -> ExternalisedExample.validationFailure(
                        failure = result,
                        message =
                            buildExampleHeader(example, result.isPartial) +
                                    " 'dlq' message match failed with following errors:" + newLine + result.reportString())
                else -> {
                    // The example's dlq message is paired with the spec's waitTimeInSeconds, and
                    // the operationId comes from the main operation.
                    example.dlqOperation(
                        messagePattern = pattern,
                        messageValue = messageValue,
                        operationId = opExchange.operation.operationId,
                        channel = opExchange.dlqOperation.operation.channel
                    )?.let { exampleDlq ->
                        HasValue(DlqOperation(exampleDlq, opExchange.dlqOperation.waitTimeInSeconds))
                    } ?: HasFailure("Invalid example '${example.name}': Failed to create dlq operation")
                }
            }
        } else {
            HasValue(null)
        }
    }

    /**
     * Builds an OperationExchange from the provided operations and example details. Determines the
     * operation type based on which operations are available.
     */
    private fun buildOperationExchange(
        operation: Operation?,
        replyOperation: Operation?,
        retryOperation: RetryOperation?,
        dlqOperation: DlqOperation?,
        example: ExternalisedExample,
        executionMode: ExecutionMode,
        specFilePath: File
    ): ReturnValue<OperationExchange> =
        when {
            // A built receive plus a built reply or send gives a request and reply exchange that
            // carries any retry and dlq parts.
            operation != null && replyOperation != null ->
                HasValue(OperationExchange(
                    operation,
                    replyOperation,
                    retryOperation,
                    dlqOperation,
                    executionMode,
                    specFilePath,
                    example.before,
                    example.after,
                    example.id
                ))
            // Receive only, with the send missing or set aside, gives a one-way exchange that
            // still keeps retry and dlq.
            operation != null ->
                HasValue(OperationExchange(
                    operation,
                    replyOperation = null,
                    retryOperation = retryOperation,
                    dlqOperation = dlqOperation,
                    executionMode = executionMode,
                    specFile = specFilePath,
                    beforeFixtures = example.before,
                    afterFixtures = example.after,
                    exampleId = example.id
                ))
            // Send only, as when the example had no receive section, makes the send operation the
            // exchange's main operation. Any retry and dlq built earlier are dropped in this case.
            replyOperation != null ->
                HasValue(OperationExchange(
                    operation = replyOperation,
                    replyOperation = null,
                    retryOperation = null,
                    dlqOperation = null,
                    executionMode = executionMode,
                    specFile = specFilePath,
                    beforeFixtures = example.before,
                    afterFixtures = example.after,
                    exampleId = example.id
                ))
            else ->
                HasFailure(
                    "Invalid example '${example.name}': No valid operations found"
                )
        }

    /** Constructs a detailed failure report from validation results. Used to provide meaningful
     * error messages when validation fails.
     */
    private fun buildFailureReport(
        receiveResult: Result = Result.Success(),
        sendResult: Result = Result.Success(),
        example: ExternalisedExample,
        isPartial: Boolean = false
    ): String {
        // Callers pass only one of the two results, and the other stays at its Result.Success()
        // default, so its section is left out.
        val receiveReport: String = receiveResult.reportString()
        // A result left at its Success default adds nothing: its section is skipped by the
        // isSuccess checks below.
        val sendReport: String = sendResult.reportString()

        val builder = StringBuilder()
        // The header ends with " Reason/s:" and a newline, so the first section starts on its own
        // line.
        builder.append(buildExampleHeader(example, isPartial, withReasons = true))

        if (!receiveResult.isSuccess()) {
            builder.append("'receive' message match failed with following errors:" + newLine + receiveReport)
        }

        if (!sendResult.isSuccess()) {
            // The blank-line separator is added only when both sections failed. Current callers
            // pass a single failing result, so in practice only one section appears.
            if (!receiveResult.isSuccess()) {
                builder.append(newLine + newLine)
            }

            builder.append("'send' message match failed with following errors:" + newLine + sendReport)
        }

        return builder.toString()
    }

    private fun buildExampleHeader(
        example: ExternalisedExample,
        isPartial: Boolean,
        withReasons: Boolean = false
    ): String {
        // isPartial comes from the failing Result and softens the header to a warning that the
        // example could not be properly validated.
        val header = if (isPartial) {
            "Warning: example '${example.name}' could not be properly validated."
        } else {
            "Invalid example '${example.name}'."
        }
        // Retry and dlq reports call this without reasons and append their own text. The receive
        // and send report asks for the "Reason/s:" suffix.
        return if (withReasons) "$header Reason/s:$newLine" else header
    }

    private fun buildTopicMappings(
        operationExchanges: List<OperationExchange>
    ): TopicMappings {
        val addressToName = mutableMapOf<String, String>()
        val nameToAddress = mutableMapOf<String, String>()
        // Every operation in each exchange is collected, including reply, retry and dlq
        // operations, so any of their channels can be mapped.
        val operations = mutableListOf<Operation>()
        operationExchanges.forEach { opEx ->
            operations.addAll(
                listOfNotNull(opEx.operation, opEx.replyOperation, opEx.retryOperation?.operation, opEx.dlqOperation?.operation)
            )
        }
        // putIfAbsent keeps the first pairing: if operations with address "a" have names "x" and
        // then "y", addressToName["a"] stays "x".
        operations.forEach { op ->
            addressToName.putIfAbsent(op.channelAddress, op.channel.name)
            nameToAddress.putIfAbsent(op.channel.name, op.channelAddress)
        }
        return TopicMappings(addressToName, nameToAddress)
    }

    private fun resolveTopic(
        validTopics: Set<String>,
        mappings: TopicMappings,
        topic: String
    ): String {
        // A topic already in the valid set is kept as it is, so valid topics are never rewritten.
        if (topic in validTopics) return topic
        // Treats the topic as an address and switches to its channel name, but only if that name
        // is itself in the valid set.
        mappings.addressToName[topic]?.let { mappedName -> if (mappedName in validTopics) return mappedName }
        // Treats the topic as a channel name and switches to its address under the same condition.
        // For example, with valid topics {"orders-topic"} and nameToAddress {"Orders" to
        // "orders-topic"}, the topic "Orders" resolves to "orders-topic".
        mappings.nameToAddress[topic]?.let { mappedAddress -> if (mappedAddress in validTopics) return mappedAddress }
        // An unresolvable topic is kept unchanged, which may leave the remapped example equal to
        // the original.
        return topic
    }

    private fun mapExampleTopics(example: ExternalisedExample, operationExchanges: List<OperationExchange>): ExternalisedExample {
        // The valid set is built from every exchange's channelAddresses.
        val validChannelNames = operationExchanges.flatMap { it.channelAddresses }.toSet()
        // With no valid topics, nothing can resolve, so the same instance is returned and the
        // caller's equality check keeps the original failure.
        if (validChannelNames.isEmpty()) return example
        val mappings = buildTopicMappings(operationExchanges)

        // Only sections that are present are copied with a resolved topic. Absent sections stay
        // null.
        return example.copy(
                receive = example.receive?.copy(topic = resolveTopic(validChannelNames, mappings, example.receive.topic)),
                send = example.send?.copy(topic = resolveTopic(validChannelNames, mappings, example.send.topic)),
                retry = example.retry?.copy(topic = resolveTopic(validChannelNames, mappings, example.retry.topic)),
                dlq = example.dlq?.copy(topic = resolveTopic(validChannelNames, mappings, example.dlq.topic)),
            )
    }

    /**
     * Each distinct name is counted over the whole list, and only names that occur more than once
     * are warned about. The warnings are sorted by name so their order does not depend on the file
     * order. For example, names [b, a, b, b] give one warning: "b" found 3 times.
     */
    private fun logDuplicateExampleNamesAsWarning(examples: List<ExternalisedExample>, executionMode: ExecutionMode): Unit =
        examples.asSequence()
            .map { it.name }
            .distinct()
            .map { duplicateName -> duplicateName to examples.count { example -> example.name == duplicateName } }
            .filter { (_, count) -> count > 1 }
            .sortedBy { (duplicateName, _) -> duplicateName }
            .forEach { (duplicateName, count) ->
                consoleLogWarningWithTag(
                    message = "Duplicate example name '$duplicateName' found $count times. " +
                            "Validation results will keep only the last occurrence.",
                    executionMode = executionMode
                )
            }

    private fun verifyCorrelationId(
        receivePattern: MessagePattern,
        receiveValue: MessageValue,
        sendPattern: MessagePattern,
        sendValue: MessageValue,
        resolver: Resolver
    ) {
        // A receive message without a resolvable correlation id skips the check without error.
        val correlationId =
            receivePattern.resolveCorrelationId(receiveValue, resolver) ?: return

        // When the resolved correlation id yields no concrete value, the check is also skipped.
        val correlationIdValue =
            correlationId.withDefault(null) { it } ?: return

        // A null here means the send pattern has nothing to compare against, so the check ends
        // without error.
        val correlationCheck =
            sendPattern.matchCorrelationId(
                correlationIdValue = correlationIdValue,
                message = sendValue,
                resolver = resolver
            )
                ?: return

        // Only an explicit mismatch stops the build, and it does so by throwing with the mismatch
        // report.
        if (!correlationCheck.isSuccess()) {
            throw MismatchException(
                message = "Invalid correlationId between send and receive messages",
                mismatchErrors = listOf(correlationCheck.reportString())
            )
        }
    }

}
