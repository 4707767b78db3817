/*
 * Supplies the AsyncAPI test command: a picocli CommandLine wrapping TestCommand, plus a contract
 * test runner. run builds a fresh CommandLine on each call, lets unknown arguments through instead
 * of failing the parse, executes, and maps the exit code to an ExitResult.
 */
package io.ralraro.async.cli

import io.ralraro.enterprise.command.CommandProvider
import io.ralraro.enterprise.command.ExitResult
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

class AsyncCommandRunner : CommandSupport, CommandProvider {
    override fun createTestRunner(): RalraroContractTestRunner {
        return AsyncContractTestRunner()
    }

    override fun commandLine(): CommandLine {
        return CommandLine(TestCommand())
    }

    override fun run(arguments: List<String>): ExitResult {
        return commandLine()
            .setUnmatchedArgumentsAllowed(true)
            .execute(*arguments.toTypedArray())
            .let(ExitResult::fromExitCode)
    }
}
