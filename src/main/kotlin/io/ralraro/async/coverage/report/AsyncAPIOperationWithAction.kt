/*
 * Pairs an operation with its action; data-class equality lets equal pairs collapse in sets.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.exchange.Action
import io.ralraro.reporter.model.AsyncAPIOperation

data class AsyncAPIOperationWithAction(
    val operation: AsyncAPIOperation,
    val action: Action
)
