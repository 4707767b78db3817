// Stand-in for the maker's application.backwardCompatibility library: checks changed specs against a base git revision.
package application.backwardCompatibility

import io.ralraro.core.IFeature
import io.ralraro.core.RalraroConfig
import io.ralraro.core.Results
import io.ralraro.core.loadRalraroConfigIfAvailableElseDefault
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.enterprise.command.CommandResult
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.Option
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class BackwardCompatibilityCheckOptions {
    @Option(names = ["--base-branch"], description = ["Git revision to compare against (default: HEAD)"])
    var baseBranch: String? = null

    @Option(names = ["--target-path"], description = ["Only check files under this path (relative to --repo-dir)"])
    var targetPath: String? = null

    @Option(names = ["--repo-dir"], description = ["Directory inside the git repository (default: .)"])
    var repoDir: String = "."
}

class BackwardCompatibilityCheckResult(val results: Results) {
    fun success(): Boolean = results.success()
    fun report(): String = results.distinctReport()
}

/**
 * Finds the spec files changed since the base revision (and the specs that refer to changed files), loads each spec's
 * base version (from `git show`, into a temporary file beside it) and its current version, and compares them.
 * Exit code 1 on any breaking change or error.
 */
@Command(
    name = "backward-compatibility-check",
    mixinStandardHelpOptions = true,
    description = ["Checks that the specifications changed against a base git revision stay backward compatible"],
)
abstract class BackwardCompatibilityCheckBaseCommand(
    @field:Mixin var backwardCompatibilityCheckOptions: BackwardCompatibilityCheckOptions,
) : Callable<Int> {
    val ralraroConfig: RalraroConfig by lazy { loadRalraroConfigIfAvailableElseDefault() }

    abstract fun checkBackwardCompatibility(oldFeature: IFeature, newFeature: IFeature): BackwardCompatibilityCheckResult
    abstract fun File.isValidFileFormat(): Boolean
    abstract fun getFeatureFromSpecPath(path: String): IFeature
    abstract fun getSpecsOfChangedExternalisedExamples(filesChangedInCurrentBranch: Set<String>): Set<String>
    abstract fun regexForMatchingReferred(schemaFileName: String): String

    open fun execute(options: BackwardCompatibilityCheckOptions): CommandResult {
        backwardCompatibilityCheckOptions = options
        return CommandResult.fromExitCode(CommandLine(this).execute())
    }

    override fun call(): Int {
        val options = backwardCompatibilityCheckOptions
        val base = options.baseBranch ?: "HEAD"
        val repoDir = File(options.repoDir)
        val top = git(repoDir, "rev-parse", "--show-toplevel")
            ?: return 1.also { logger.log("'${repoDir.path}' is not inside a git repository.") }
        val root = File(top)
        val changed = git(repoDir, "diff", "--name-only", base, "--", options.targetPath ?: ".")
            ?.lines()?.filter { it.isNotBlank() }?.toSet()
            ?: return 1.also { logger.log("Could not list the files changed against '$base'.") }

        val specs = changedSpecs(root, repoDir, changed, options.targetPath)
        if (specs.isEmpty()) return 0.also { logger.log("No specification changed against '$base'.") }

        val failures = specs.sorted().count { path -> !checkSpec(root, base, path) }
        logger.log(
            if (failures == 0) "All ${specs.size} changed specification(s) are backward compatible."
            else "$failures of ${specs.size} changed specification(s) are NOT backward compatible."
        )
        return if (failures == 0) 0 else 1
    }

    private fun File.isSpec(): Boolean = isFile && runCatching { isValidFileFormat() }.getOrDefault(false)

    private fun changedSpecs(root: File, repoDir: File, changed: Set<String>, targetPath: String?): Set<String> {
        val specs = changed.filter { root.resolve(it).isSpec() }.toMutableSet()
        val others = changed - specs
        if (others.isNotEmpty()) {
            val tracked = git(repoDir, "ls-files", "--full-name", "--", targetPath ?: ".")?.lines()?.filter { it.isNotBlank() }.orEmpty()
                .filter { it !in specs && root.resolve(it).isSpec() }
            others.forEach { other ->
                val pattern = regexForMatchingReferred(File(other).name).let { runCatching { Regex(it) }.getOrElse { _ -> Regex(Regex.escape(it)) } }
                tracked.filter { pattern.containsMatchIn(root.resolve(it).readText()) }.forEach { specs.add(it) }
            }
        }
        return specs + getSpecsOfChangedExternalisedExamples(changed)
    }

    /** True when the spec at [path] (relative to [root]) is compatible with its version at [base], or has none. */
    private fun checkSpec(root: File, base: String, path: String): Boolean {
        val newFile = root.resolve(path)
        logger.log("Checking '$path' against '$base'...")
        if (!newFile.isFile) return true.also { logger.log("  It was removed; nothing to compare.") }
        val oldText = git(root, "show", "$base:$path") ?: return true.also { logger.log("  It is new; nothing to compare.") }
        val oldFile = File(newFile.parentFile, ".${newFile.nameWithoutExtension}.base-${System.nanoTime()}.${newFile.extension}")
        // The base version sees the spec's own <name>_examples directory, as the current version does.
        val examples = File(newFile.parentFile, "${newFile.nameWithoutExtension}_examples").takeIf { it.isDirectory }
        val oldExamples = File(newFile.parentFile, "${oldFile.nameWithoutExtension}_examples")
        return try {
            oldFile.writeText(oldText)
            examples?.let { java.nio.file.Files.createSymbolicLink(oldExamples.toPath(), it.absoluteFile.toPath()) }
            val result = checkBackwardCompatibility(getFeatureFromSpecPath(oldFile.path), getFeatureFromSpecPath(newFile.path))
            if (result.success()) true.also { logger.log("  Backward compatible.") }
            else false.also { logger.log("  NOT backward compatible:\n${result.report()}") }
        } catch (e: Throwable) {
            false.also { logger.log("  Could not check it: ${exceptionCauseMessage(e)}") }
        } finally {
            oldFile.delete()
            oldExamples.delete()
        }
    }

    private fun git(dir: File, vararg args: String): String? = runCatching {
        val process = ProcessBuilder(listOf("git", "-C", dir.path) + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS)) { process.destroyForcibly(); null }
        else output.trimEnd().takeIf { process.exitValue() == 0 }
    }.getOrNull()
}
