package io.ralraro.async.core.config

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.impl.execution.AsyncTestExecutor
import java.io.File

/**
 * Interface representing configuration for a service including the file, test executors, and mode.
 */
interface ServiceConfig {
    /**
     * Get the configuration file.
     *
     * @return The file object.
     */
    fun getFile(): File

    /**
     * Get the test executors for the service.
     *
     * @return List of AsyncTestExecutor.
     */
    fun getTestExecutors(): List<AsyncTestExecutor>

    /**
     * Get the execution mode.
     *
     * @return The ExecutionMode.
     */
    fun getMode(): ExecutionMode
}
