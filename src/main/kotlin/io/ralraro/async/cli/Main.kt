/*
 * Entry point of the async CLI: main builds a picocli tree with AsyncCommand at the root and seven
 * subcommands, sets the version text, runs the arguments and exits with the returned code.
 */
package io.ralraro.async.cli

import io.ralraro.async.examples.cli.ExamplesCommand
import io.ralraro.async.support.cli.BackwardCompatibilityCommand
import io.ralraro.async.support.cli.MockCommandProvider
import io.ralraro.enterprise.async.VersionInfo
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Model.CommandSpec
import picocli.CommandLine.Option
import picocli.CommandLine.ScopeType
import picocli.CommandLine.Spec
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@Command(name = "ralraro-async", mixinStandardHelpOptions = true, description = ["Contract tests and mocks for AsyncAPI specifications over message brokers"])
private class AsyncCommand : Callable<Int> {
    @Spec
    lateinit var spec: CommandSpec

    /**
     * The option is on the setter, so picocli assigns through it during parsing. Logging is
     * therefore reconfigured before any subcommand runs, and INHERIT lets every subcommand accept
     * --debug.
     */
    @set:Option(names = ["--debug"], scope = ScopeType.INHERIT, description = ["Log debug output"])
    var debug: Boolean = false
        set(value) { field = value; AsyncLoggingTask.configureLogging(value) }

    // Without a subcommand there is nothing to run: the usage goes to stderr.
    override fun call(): Int = 1.also { spec.commandLine().usage(System.err) }
}

fun main(args: Array<String>) {
    // Logging is set up with null before any parsing, because no --debug value is known yet. The
    // debug setter reconfigures it if the flag is given.
    AsyncLoggingTask.configureLogging(null)
    val commandLine = CommandLine(AsyncCommand())
        .addSubcommand(AsyncCommandRunner().commandLine())
        .addSubcommand(MockCommandProvider().toCommandLine())
        .addSubcommand(ExamplesCommand())
        .addSubcommand(AsyncValidateRunner().commandLine())
        .addSubcommand(BackwardCompatibilityCommand().toCommandLine())
        .addSubcommand(io.ralraro.kafka.mock.KafkaMockCommand())
        .addSubcommand(io.ralraro.kafka.test.KafkaTestCommand())
    commandLine.commandSpec.version(VersionInfo.describe())
    exitProcess(commandLine.execute(*args))
}
