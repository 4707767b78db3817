/*
 * Pairs each message's validation result with its data; result() merges all those results through
 * Result.fromResults.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.Result
import io.ralraro.kafka.mock.model.MessageData

data class TriggerResult(val messageValidationResults: List<Pair<Result, MessageData>>) {
    fun result(): Result {
        return Result.fromResults(messageValidationResults.map { it.first })
    }
}
