package io.ralraro.async.core.script

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class ScriptExecutionHook(val scripts: List<ScriptHookConfig>) : ScriptHook {
    override val hookType: HookType = HookType.SCRIPT

    override suspend fun execute(): Boolean {
        val platform = PlatformDetector.currentPlatform()
        // A script without a platform matches any platform
        var matchedScript = scripts.firstOrNull { it.platform == null || it.platform.equals(platform, ignoreCase = true) } ?: let {
            consoleLogWithTag("No script found for platform '$platform' in SCRIPT hook.", ExecutionMode.TEST)
            return false
        }
        consoleLogWithTag("Executing SCRIPT hook for platform '$platform': command=${matchedScript.command}, expectedExitCode=${matchedScript.expectedExitCode}, expectedOutput=${matchedScript.expectedOutput}", ExecutionMode.TEST)
        try {
            // Merging stderr into stdout lets one read drain both streams, so the child cannot
            // stall on an unread full pipe.
            val process = withContext(Dispatchers.IO) { ProcessBuilder(matchedScript.command).redirectErrorStream(true).start() }
            val output = process.inputStream.bufferedReader().readText().trim()
            val exitCode = withContext(Dispatchers.IO) { process.waitFor() }
            consoleLogWithTag("SCRIPT hook finished: exitCode=$exitCode, output='$output'", ExecutionMode.TEST)
            if (exitCode != matchedScript.expectedExitCode) {
                consoleLogWithTag("SCRIPT hook failed: exit code mismatch (expected=${matchedScript.expectedExitCode}, actual=$exitCode)", ExecutionMode.TEST)
                return false
            }
            // Both sides are trimmed, so surrounding whitespace and trailing newlines never cause
            // a mismatch; null skips this check.
            if (matchedScript.expectedOutput != null && output != matchedScript.expectedOutput.trim()) {
                consoleLogWithTag("SCRIPT hook failed: output mismatch (expected='${matchedScript.expectedOutput.trim()}', actual='$output')", ExecutionMode.TEST)
                return false
            }
            consoleLogWithTag("SCRIPT hook execution succeeded.", ExecutionMode.TEST)
            return true
        } catch (e: Exception) {
            // Start failures, such as a missing executable, end here as false.
            consoleLogWithTag("Failed while executing the script hook, reason/s:$newLine${e.message}", ExecutionMode.TEST)
            return false
        }
    }
}
