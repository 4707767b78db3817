package io.ralraro.async.core.operation

import io.ralraro.async.core.ExecutionMode

/**
 * One request/reply exchange: an [operation] may optionally be answered
 * by a [replyOperation]. The exchange carries its own [executionMode],
 * against which [name] resolves the actions.
 */
data class OperationExchange(
    val operation: Operation,
    val replyOperation: Operation? = null,
    val executionMode: ExecutionMode,
) {
    /**
     * Actions are shown after forMode, so outside MOCK a SEND on "orders" answered on "replies"
     * reads "RECEIVE orders, SEND replies".
     */
    fun name(): String = buildString {
        append("${actionFor(operation).name} ${operation.topic}")
        if (replyOperation != null) {
            append(", ${actionFor(replyOperation).name} ${replyOperation.topic}")
        }
        if (operation.messageExample != null)
            append(" | EX: ${operation.messageExample.name}")
    }

    /**
     * The same topic appears twice when the reply shares it; a missing reply adds nothing.
     */
    fun topics(): List<String> =
        listOfNotNull(operation.topic, replyOperation?.topic)

    fun getAction(): Action = operation.action

    fun getReplyAction(): Action? = replyOperation?.action

    private fun actionFor(op: Operation): Action =
        op.action.forMode(executionMode)

    companion object {
        /** Topics of the exchanges whose operation receives. */
        fun List<OperationExchange>.receiveTopics(): Set<String> =
            this
                .mapNotNull { exchange ->
                    val op = exchange.operation
                    // This uses the action as written, not forMode, so the result does not depend
                    // on executionMode.
                    when (op.action) {
                        Action.RECEIVE -> op.topic
                        else -> null
                    }
                }
                .toSet()

        /** For sending operations their own topic, for receiving operations the reply's topic. */
        fun List<OperationExchange>.destinationTopics(): Set<String> =
            this
                .mapNotNull { exchange ->
                    val op = exchange.operation
                    val reply = exchange.replyOperation
                    when (op.action) {
                        Action.SEND -> op.topic
                        // A receiving operation without a reply contributes no topic.
                        Action.RECEIVE -> reply?.topic
                    }
                }
                .toSet()

        // Set conversion collapses topics shared across exchanges or with their replies.
        fun List<OperationExchange>.allTopics(): Set<String> =
            this.flatMap { it.topics() }.toSet()
    }
}
