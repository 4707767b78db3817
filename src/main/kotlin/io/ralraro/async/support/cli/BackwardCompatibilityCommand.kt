/*
 * Runs the backward compatibility check for async specifications through a shared base command,
 * which calls back into this class to validate files, load features and compare them. Spec paths
 * are loaded as AsyncSpec and turned into features. Any failure becomes a ContractException whose
 * reason has the tag stripped. Before delegating to compare, the check calls
 * LicenseResolver.utilize for the enterprise backward compatibility feature with the Kafka
 * protocol. Licensed callers run a fresh command that holds their options through picocli.
 */
package io.ralraro.async.support.cli

import application.backwardCompatibility.BackwardCompatibilityCheckBaseCommand
import application.backwardCompatibility.BackwardCompatibilityCheckOptions
import application.backwardCompatibility.BackwardCompatibilityCheckResult
import io.ralraro.async.cli.CommandSupport
import io.ralraro.async.ExecutionMode
import io.ralraro.async.withoutTag
import io.ralraro.async.config.AsyncExternalConfig
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.support.feature.SpecFeature
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.IFeature
import io.ralraro.core.pattern.ContractException
import io.ralraro.enterprise.command.CommandResult
import io.ralraro.enterprise.command.LicensedCommand
import io.ralraro.license.core.LicenseResolver
import io.ralraro.license.core.LicensedProduct
import io.ralraro.license.core.RalraroFeature
import io.ralraro.license.core.RalraroProtocol
import java.io.File
import picocli.CommandLine

class BackwardCompatibilityCommand(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()
) : BackwardCompatibilityCheckBaseCommand(options), CommandSupport, LicensedCommand {

    fun toCommandLine(): CommandLine {
        return CommandLine(BackwardCompatibilityCommand())
    }

    override fun execute(options: BackwardCompatibilityCheckOptions): CommandResult {
        // A new instance carrying the options is parsed and run by picocli with no arguments, and
        // its exit code becomes the command result.
        val exitCode = CommandLine(withOptions(options)).execute()
        return CommandResult.fromExitCode(exitCode)
    }

    private fun withOptions(options: BackwardCompatibilityCheckOptions = BackwardCompatibilityCheckOptions()): BackwardCompatibilityCommand =
        BackwardCompatibilityCommand(options)

    override fun checkBackwardCompatibility(
        oldFeature: IFeature,
        newFeature: IFeature
    ): BackwardCompatibilityCheckResult {
        LicenseResolver.utilize(
            LicensedProduct.ENTERPRISE,
            RalraroFeature.BACKWARD_COMPATIBILITY_CHECK,
            listOf(RalraroProtocol.KAFKA)
        )

        // Both casts throw ClassCastException if either feature is not a SpecFeature.
        val results = compare(oldFeature as SpecFeature, newFeature as SpecFeature)
        return BackwardCompatibilityCheckResult(results)
    }

    override fun File.isValidFileFormat(): Boolean {
        return this.isValidSpec()
    }

    /**
     * Serves as the file format check, so only files that AsyncSpec matches against version 3.0.0
     * pass.
     */
    fun File.isValidSpec(): Boolean = AsyncSpec.matchesVersion("3.0.0", this, ExecutionMode.TEST, false)

    override fun getFeatureFromSpecPath(path: String): IFeature {
        // NONE is used both to load the spec and to strip the tag from error messages, so the
        // stripped prefix matches the one that was added.
        val executionMode = ExecutionMode.NONE
        try {
            return AsyncSpec.loadSpec(SpecExecutionInfo.from(File(path)), executionMode).toFeatures(
                ralraroConfig,
                AsyncExternalConfig(),
                executionMode,
                true
            )
        } catch (e: Throwable) {
            // Any Throwable is rewrapped, not just exceptions, and the original is not attached as
            // the cause.
            throw ContractException(
                buildString {
                    append("Cannot perform backward compatibility check as the specification '$path' is invalid.")
                    if (e.message != null) {
                        append("\nReasons: ${e.message?.withoutTag(executionMode)}")
                    }
                }
            )
        }
    }

    override fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String> {
        // Changed example files never add specs to the check here.
        return emptySet()
    }

    /**
     * The file name itself is returned as the matching pattern.
     */
    override fun regexForMatchingReferred(schemaFileName: String): String {
        return schemaFileName
    }
}
