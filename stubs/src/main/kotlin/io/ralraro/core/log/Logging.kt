// Stand-in for the maker's io.ralraro.core.log library: console logger with info and debug switches.
package io.ralraro.core.log

import io.ralraro.core.config.LoggingConfiguration
import io.ralraro.core.utilities.exceptionCauseMessage

class LogStrategy {
    @Volatile var infoEnabled: Boolean = true
    @Volatile var debugEnabled: Boolean = false

    fun log(msg: String) { if (infoEnabled) println(msg) }

    fun log(e: Throwable) = log(e, "Error")

    fun log(e: Throwable, msg: String) {
        println("$msg: ${exceptionCauseMessage(e)}")
        if (debugEnabled) e.printStackTrace(System.out)
    }

    fun debug(msg: String): String {
        if (debugEnabled) println(msg)
        return msg
    }

    fun debug(e: Throwable, msg: String): String {
        if (debugEnabled) { println("$msg: ${exceptionCauseMessage(e)}"); e.printStackTrace(System.out) }
        return msg
    }

    fun newLine() = log("")

    fun disableInfoLogging() { infoEnabled = false }

    fun enableInfoLogging() { infoEnabled = true }
}

@get:JvmName("logger")
val logger: LogStrategy = LogStrategy()

fun getLogger(): LogStrategy = logger

fun configureLogging(config: LoggingConfiguration) {
    logger.debugEnabled = config.debug
}
