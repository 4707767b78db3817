/*
 * Exposes the async mock command in three forms: a picocli CommandLine, a Callable that runs it
 * with the given arguments, and a mock runner. Each form builds a new MockCommand. The callable
 * tolerates unmatched arguments and returns picocli's exit code.
 */
package io.ralraro.async.support.cli

import io.ralraro.async.cli.CommandSupport
import io.ralraro.async.cli.MockCommand
import io.ralraro.enterprise.command.MockRunnerProvider
import io.ralraro.stub.RalraroMockRunner
import java.util.concurrent.Callable
import picocli.CommandLine

internal class MockCommandProvider : CommandSupport, MockRunnerProvider {
    fun toCommandLine(): CommandLine {
        return CommandLine(MockCommand())
    }

    fun toCallable(arguments: List<String>): Callable<Int> {
        return Callable<Int> { runCommand(this, arguments) }
    }

    override fun createMockRunner(): RalraroMockRunner {
        return MockCommand()
    }

    private fun runCommand(provider: MockCommandProvider, arguments: List<String>): Int {
        return provider.toCommandLine().setUnmatchedArgumentsAllowed(true).execute(*arguments.toTypedArray())
    }
}
