/*
 * A Callable whose call returns exitCode(), which is 0, with a companion helper that passes the
 * nullable debug flag into core logging configuration.
 */
package io.ralraro.async.cli

import io.ralraro.core.config.LoggingConfiguration
import java.util.concurrent.Callable

class AsyncLoggingTask : Callable<Int> {
    override fun call(): Int {
        return exitCode()
    }

    companion object {
        fun configureLogging(debugLoggingIsEnabled: Boolean?) {
            io.ralraro.core.log.configureLogging(LoggingConfiguration.Companion.LoggingFromOpts(debugLoggingIsEnabled))
        }
    }

    open fun exitCode(): Int = 0
}
