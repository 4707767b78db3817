/*
 * Pairs a spec with its operations, which buildReport iterates per spec.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.pattern.AsyncSpec

data class AsyncSpecWithOperations(
    val specification: AsyncSpec,
    val operations: Set<AsyncAPIOperationWithAction>
)
