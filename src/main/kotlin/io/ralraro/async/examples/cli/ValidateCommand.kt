/*
 * Command that validates the examples belonging to a spec file, optionally taken from an external
 * directory, and reports a verdict for each example plus totals. call first checks the directory
 * and then runs validateAll. validateAll returns true only when no example failed, which call maps
 * to exit code 0; a failure or an exception gives 1.
 */
package io.ralraro.async.examples.cli

import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.newLine
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.core.Result
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

@Command(
    name = "validate",
    mixinStandardHelpOptions = true,
    description = ["Validate the examples"]
)
class ValidateCommand : Callable<Any> {

    @Option(names = ["--spec-file"], description = ["Specification file path"], required = true)
    lateinit var specFile: File

    @Option(names = ["--examples-dir", "--examples"], description = ["External directory with examples"])
    var examplesDir: File? = null

    override fun call(): Any {
        // The examples directory is optional; when it is given, it must exist and be a directory,
        // otherwise the command exits with 1 before any validation.
        if(examplesDir != null) {
            if(!examplesDir!!.isDirectory) {
                consoleLogWithTag("The provided examples directory '${examplesDir!!.canonicalPath}' is not a directory or it does not exist.")
                return 1
            }
        }

        try {
            val validationResult = validateAll()
            return if(validationResult) 0 else 1
        } catch(t: Throwable) {
            consoleLogWithTag("Failed to validate the example. Reason/s: ${exceptionCauseMessage(t)}")
            return 1
        }
    }

    private fun checkLicense() {
        LicenseResolver.utilize(LicensedProduct.ENTERPRISE, RalraroFeature.EXAMPLES_VALIDATED)
    }

    private fun validateAll(): Boolean {
        val constructedLogMessage = buildString {
            append("Validating examples associated with the spec file '${specFile.canonicalPath}'")
            if(examplesDir != null) append(" and present in the examples directory '${examplesDir?.canonicalPath}'")
        }
        logger.log(constructedLogMessage)

        // Info logging is muted during validation and turned back on in finally, so it returns
        // even when the validator throws.
        logger.disableInfoLogging()
        val validationResult = try {
            ExternalisedExampleValidator.validateExamples(specFile, examplesDir?.canonicalPath)
        } finally {
            logger.enableInfoLogging()
        }

        // The license check runs once per result, before that result is printed; if it throws,
        // output stops there. With no examples it never runs.
        validationResult.entries.forEachIndexed { index, entry ->
            checkLicense()
            logger.log("-".repeat(50))
            logger.log("${index + 1}. Validation Result for example '${entry.key}' - $newLine")
            if (!entry.value.isSuccess()) logger.log(entry.value.reportString() + newLine)
            val reportResult = if (entry.value.isSuccess()) "VALID" else "INVALID"
            logger.log("Verdict: $reportResult")
        }

        val success = validationResult.filter { it.value.isSuccess() }
        val failure = validationResult.filter { !it.value.isSuccess() }

        logger.log("-".repeat(50))
        logger.log("Total examples: ${validationResult.size}")
        logger.log("Valid examples: ${success.size}")
        logger.log("Invalid examples: ${failure.size}")

        // For example, 3 examples with 1 failure log totals of 3, 2 and 1, and the method returns
        // false.
        return failure.isEmpty()
    }
}
