/*
 * Bundles a spec file with its resolver, its parsed spec and an optional list of operation
 * exchanges. It also produces updated copies when externalised examples are supplied.
 */
package io.ralraro.async.pattern

import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.core.Resolver
import java.io.File

data class AsyncFeatureMetadata(
    val specFile: File,
    val resolver: Resolver,
    val spec: AsyncSpec,
    private val operationExchanges: List<OperationExchange>? = null
) {
    /**
     * A missing list reads as empty, so callers never receive null.
     */
    fun exchanges(): List<OperationExchange> = operationExchanges ?: emptyList()

    /**
     * Rebuilds the exchanges from the current ones plus the given examples, using the spec's
     * execution mode. It returns a copy, so this instance keeps its old exchanges.
     */
    fun withExamples(examples: List<ExternalisedExample>): AsyncFeatureMetadata {
        val updatedOperationExchanges = ExternalisedExample.externalExamplesBasedOperationExchanges(
            resolver,
            specFile,
            spec.executionMode,
            exchanges(),
            examples = examples
        )

        return this.copy(operationExchanges = updatedOperationExchanges)
    }
}
