/*
 * Parent picocli command that places the validate subcommand under the Async category. Run with no
 * subcommand, it only logs a usage hint and returns 1 as the exit code.
 */
package io.ralraro.async.examples.cli

import io.ralraro.core.log.logger
import io.ralraro.license.core.cli.Category
import picocli.CommandLine.Command
import java.util.concurrent.Callable

@Command(
    name = "examples",
    subcommands = [ValidateCommand::class],
    mixinStandardHelpOptions = true,
    description = ["Async examples command"]
)
@Category(AsyncConstants.CATEGORY)
class ExamplesCommand : Callable<Any> {
    override fun call(): Any {
        return printUsageError()
    }

    fun printUsageError(): Int {
        logger.log("Invalid arguments provided. Please refer to --help for more info.")
        return 1
    }
}
