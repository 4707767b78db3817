/*
 * Describes what a run needs: a contract file, test executors and an execution mode.
 */
package io.ralraro.async.core.internal.config

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.executor.TestExecutor
import java.io.File

interface RunConfig {
    val contractFile: File
    val testExecutors: List<TestExecutor>
    val executionMode: ExecutionMode
}
