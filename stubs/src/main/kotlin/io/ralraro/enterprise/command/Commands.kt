// Stand-in for the maker's io.ralraro.enterprise.command library: command provider interfaces and exit results.
package io.ralraro.enterprise.command

import application.validate.ValidateCommandOptions
import io.ralraro.stub.RalraroMockRunner
import io.ralraro.test.RalraroContractTestRunner
import picocli.CommandLine

data class ExitResult(val exitCode: Int) {
    companion object {
        fun fromExitCode(exitCode: Int): ExitResult = ExitResult(exitCode)
    }
}

data class CommandResult(val exitCode: Int) {
    companion object {
        fun fromExitCode(exitCode: Int): CommandResult = CommandResult(exitCode)
    }
}

interface CommandProvider {
    fun createTestRunner(): RalraroContractTestRunner
    fun commandLine(): CommandLine
    fun run(arguments: List<String>): ExitResult
}

/** Passed to validation to ask for a check of duplicate examples. */
class DuplicateExampleDetectionCheck

interface ValidateCommandProvider {
    fun commandLine(): CommandLine
    fun validate(options: ValidateCommandOptions, duplicateExampleDetectionCheck: DuplicateExampleDetectionCheck): ExitResult
}

interface MockRunnerProvider {
    fun createMockRunner(): RalraroMockRunner
}

/** A command whose work uses a licensed feature. */
interface LicensedCommand
