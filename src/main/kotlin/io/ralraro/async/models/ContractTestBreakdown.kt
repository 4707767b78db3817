/*
 * Holds one specification example's request and replies, either of which may be null.
 */
package io.ralraro.async.models

data class ContractTestBreakdown(
    val specificationName: String,
    val exampleName: String,
    val request: MessageBreakdown? = null,
    val replies: List<MessageBreakdown>? = null
)
