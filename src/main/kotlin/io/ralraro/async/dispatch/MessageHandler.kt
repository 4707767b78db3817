/*
 * Handlers take a timeout and start instant and return one AsyncResult.
 */
package io.ralraro.async.dispatch

import io.ralraro.async.ctrf.TimeoutConfig
import io.ralraro.async.result.AsyncResult
import org.joda.time.Instant

interface MessageHandler {
    fun process(timeout: TimeoutConfig, startTime: Instant): AsyncResult
}
