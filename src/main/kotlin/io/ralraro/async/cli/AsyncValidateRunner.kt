/*
 * Wires AsyncApiValidator and the AsyncAPI compatibility checker into the shared ValidateCommand.
 * commandLine builds the command with default options for argument parsing. validate builds one
 * around options it has already been given and executes it with no arguments, then maps the exit
 * code to an ExitResult.
 */
package io.ralraro.async.cli

import application.validate.ValidateCommand
import application.validate.ValidateCommandOptions
import io.ralraro.enterprise.command.DuplicateExampleDetectionCheck
import io.ralraro.enterprise.command.ExitResult
import io.ralraro.enterprise.command.ValidateCommandProvider
import io.ralraro.async.support.cli.AsyncSpecCompatibilityChecker
import picocli.CommandLine

class AsyncValidateRunner : CommandSupport, ValidateCommandProvider {
    override fun commandLine(): CommandLine {
        return CommandLine(createValidateCommand())
    }

    override fun validate(options: ValidateCommandOptions, duplicateExampleDetectionCheck: DuplicateExampleDetectionCheck): ExitResult {
        // duplicateExampleDetectionCheck is not passed on; only options reach the command.
        return CommandLine(createValidateCommand(options)).execute().let(ExitResult::fromExitCode)
    }

    private fun createValidateCommand(options: ValidateCommandOptions = ValidateCommandOptions()): ValidateCommand {
        return ValidateCommand(
            validator = AsyncApiValidator(),
            compatibilityChecker = AsyncSpecCompatibilityChecker(),
            validateCommandOptions = options
        )
    }
}
