// Stand-in for the maker's application.validate library: the `validate` command over specs and their examples.
package application.validate

import io.ralraro.core.RalraroConfig
import io.ralraro.core.Result
import io.ralraro.core.configFilePath
import io.ralraro.core.isContractFile
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.contractFilePathsFrom
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.loader.SpecCompatibilityChecker
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable

interface Validator<T> {
    val name: String
    fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<T>
    fun validateExample(feature: T, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult
    fun validateExamples(feature: T, files: List<File>, ralraroConfig: RalraroConfig): Result
    fun validateInlineExamples(specification: File, feature: T, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult>
}

sealed class SpecValidationResult<T> {
    data class ValidationResult<T>(val feature: T, val result: Result) : SpecValidationResult<T>()
    data class FailedToLoad<T>(val failure: Result.Failure) : SpecValidationResult<T>()
}

sealed class ExampleValidationResult {
    abstract val result: Result

    data class ValidationResult(val file: File, override val result: Result) : ExampleValidationResult()
    data class FailedToLoad(val file: File, val failure: Result.Failure) : ExampleValidationResult() {
        override val result: Result get() = failure
    }
    data class DoesNotBelong(val file: File, override val result: Result) : ExampleValidationResult()
}

class ValidateCommandOptions {
    @Option(names = ["--spec-file"], description = ["Specification to validate (default: the specs named in the config)"])
    var specFile: File? = null

    @Option(names = ["--example-file"], description = ["Example file to validate against the spec (repeatable)"])
    var exampleFiles: List<File> = emptyList()

    @Option(names = ["--examples-dir"], description = ["Directory of examples (default: <spec name>_examples beside the spec)"])
    var examplesDir: File? = null
}

@Command(name = "validate", mixinStandardHelpOptions = true, description = ["Validate specifications and their examples"])
class ValidateCommand(
    private val validator: Validator<*>,
    private val compatibilityChecker: SpecCompatibilityChecker,
    @field:Mixin val validateCommandOptions: ValidateCommandOptions = ValidateCommandOptions(),
) : Callable<Int> {

    @Suppress("UNCHECKED_CAST")
    override fun call(): Int = try {
        validateAll(validator as Validator<Any?>)
    } catch (e: Throwable) {
        logger.log(e, "Validation failed")
        1
    }

    private fun configuredSpecs(config: RalraroConfig): List<File> =
        if (!File(configFilePath).isFile) emptyList()
        else contractFilePathsFrom(configFilePath, ".ralraro") { source ->
            (source.testContracts + source.stubContracts).filter { isContractFile(it.path) }
        }.map { File(it.path) }.distinctBy { it.absoluteFile.normalize() }
            .filter { compatibilityChecker.isCompatibleSpecification(it, config) }

    private fun <T> validateAll(validator: Validator<T>): Int {
        val config = loadRalraroConfigIfAvailableElseDefault()
        val options = validateCommandOptions
        val specs = options.specFile?.let(::listOf) ?: configuredSpecs(config)
        if (specs.isEmpty()) {
            logger.log("No specification given with --spec-file or named in the config.")
            return 1
        }
        val valid = specs.map { spec -> validateSpec(validator, spec, config) }.all { it }
        return if (valid) 0 else 1
    }

    private fun <T> validateSpec(validator: Validator<T>, spec: File, config: RalraroConfig): Boolean {
        if (!spec.isFile) return false.also { logger.log("Specification '${spec.path}' not found.") }
        if (!compatibilityChecker.isCompatibleSpecification(spec, config))
            return false.also { logger.log("'${spec.path}' is not a ${validator.name} specification.") }
        val feature = when (val loaded = validator.validateSpecification(spec, config)) {
            is SpecValidationResult.FailedToLoad -> return false.also {
                logger.log("Specification '${spec.path}' is invalid:\n${loaded.failure.reportString()}")
            }
            is SpecValidationResult.ValidationResult -> {
                if (!loaded.result.isSuccess()) return false.also {
                    logger.log("Specification '${spec.path}' is invalid:\n${loaded.result.reportString()}")
                }
                loaded.feature
            }
        }
        logger.log("Specification '${spec.path}' is valid.")

        val dir = validateCommandOptions.examplesDir ?: File(spec.absoluteFile.parentFile, "${spec.nameWithoutExtension}_examples")
        if (validateCommandOptions.examplesDir != null && !dir.isDirectory)
            return false.also { logger.log("The examples directory '${dir.path}' does not exist.") }
        val found = if (dir.isDirectory) dir.walk().filter { it.isFile && compatibilityChecker.isCompatibleExample(it, config) }.toList() else emptyList()
        val examples = (validateCommandOptions.exampleFiles + found)
            .distinctBy { it.absoluteFile.normalize() }
        val exampleResults = examples.map { file ->
            file.path to runCatching { validator.validateExample(feature, file, config) }
                .getOrElse { ExampleValidationResult.FailedToLoad(file, Result.Failure(exceptionCauseMessage(it))) }
        } + validator.validateInlineExamples(spec, feature, config).map { (name, result) -> "inline example '$name'" to result }
        val examplesValid = exampleResults.map { (name, result) -> report(name, result) }.all { it }
        val together = validator.validateExamples(feature, examples, config)
        if (!together.isSuccess()) logger.log("The examples of '${spec.path}' are invalid together:\n${together.reportString()}")
        logger.log("${exampleResults.size} example(s) checked for '${spec.path}'.")
        return examplesValid && together.isSuccess()
    }

    private fun report(name: String, outcome: ExampleValidationResult): Boolean {
        val result = outcome.result
        return when {
            result.isSuccess() -> true.also { logger.log("Example $name is valid.") }
            result is Result.Failure && result.isPartial && outcome is ExampleValidationResult.ValidationResult ->
                true.also { logger.log("Example $name could not be fully validated (warning):\n${result.reportString()}") }
            outcome is ExampleValidationResult.FailedToLoad -> false.also { logger.log("Example $name could not be loaded:\n${result.reportString()}") }
            else -> false.also { logger.log("Example $name is invalid:\n${result.reportString()}") }
        }
    }
}
