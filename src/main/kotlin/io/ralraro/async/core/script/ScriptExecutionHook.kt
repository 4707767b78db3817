/*
 * Runs one platform-specific command as a SCRIPT hook and checks how it ended. execute takes the
 * first config whose platform is null or matches the detected platform ignoring case. It starts
 * that command with stderr merged into stdout, reads all output, waits for exit, and returns true
 * only if the exit code and any expected output match. runFixture turns a fixture's scripts entry
 * into configs with Jackson, blocks on execute, and maps the boolean to a Result.
 */
package io.ralraro.async.core.script

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLogWithTag
import io.ralraro.async.core.constants.newLine
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.convertValue
import io.ralraro.core.Result
import io.ralraro.enterprise.core.fixture.Fixture
import io.ralraro.enterprise.core.fixture.FixtureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

data class ScriptExecutionHook(val scripts: List<ScriptHookConfig>) : ScriptHook {
    override val hookType: HookType = HookType.SCRIPT

    override suspend fun execute(): Boolean {
        val platform = PlatformDetector.currentPlatform()
        // A script without a platform matches any platform
        val matchedScript = scripts.firstOrNull { it.platform == null || it.platform.equals(platform, ignoreCase = true) } ?: let {
            consoleLogWithTag("No script found for platform '$platform' in SCRIPT hook.", ExecutionMode.TEST)
            return false
        }
        consoleLogWithTag("Executing SCRIPT hook for platform '$platform': command=${matchedScript.command}, expectedExitCode=${matchedScript.expectedExitCode}, expectedOutput=${matchedScript.expectedOutput}", ExecutionMode.TEST)
        try {
            // Merging stderr means the single stream read below holds both, and draining it before
            // waitFor keeps the child from stalling on a full pipe.
            val process = withContext(Dispatchers.IO) { ProcessBuilder(matchedScript.command).redirectErrorStream(true).start() }
            val output = process.inputStream.bufferedReader().readText().trim()
            val exitCode = withContext(Dispatchers.IO) { process.waitFor() }
            consoleLogWithTag("SCRIPT hook finished: exitCode=$exitCode, output='$output'", ExecutionMode.TEST)
            if (exitCode != matchedScript.expectedExitCode) {
                consoleLogWithTag("SCRIPT hook failed: exit code mismatch (expected=${matchedScript.expectedExitCode}, actual=$exitCode)", ExecutionMode.TEST)
                return false
            }
            // Both sides are trimmed, so an expected "ok\n" matches a printed "ok"; a null
            // expectedOutput skips this check and only the exit code counts.
            if (matchedScript.expectedOutput != null && output != matchedScript.expectedOutput.trim()) {
                consoleLogWithTag("SCRIPT hook failed: output mismatch (expected='${matchedScript.expectedOutput.trim()}', actual='$output')", ExecutionMode.TEST)
                return false
            }
            consoleLogWithTag("SCRIPT hook execution succeeded.", ExecutionMode.TEST)
            return true
        } catch (e: Exception) {
            consoleLogWithTag("Failed while executing the script hook, reason/s:$newLine${e.message}", ExecutionMode.TEST)
            return false
        }
    }

    companion object {
        /** Runs an example's fixture of type `script`: its `scripts` entries (platform, command, expectedExitCode, expectedOutput). */
        fun runFixture(fixture: Fixture, context: FixtureContext): Result {
            // A missing 'scripts' key throws rather than yielding a Failure.
            val scripts: List<ScriptHookConfig> = jacksonObjectMapper().convertValue(
                fixture["scripts"] ?: throw IllegalArgumentException("A script fixture needs 'scripts'"))
            // runBlocking holds the calling thread until the script finishes and the checks are
            // done.
            return if (runBlocking { ScriptExecutionHook(scripts).execute() }) Result.Success()
            else Result.Failure("The SCRIPT hook did not pass on '${PlatformDetector.currentPlatform()}': no script for it, or its exit code or output differed (see the log)")
        }
    }
}
