// Stand-in for the maker's io.ralraro.core.utilities library: contract paths from the config, flags, error text.
package io.ralraro.core.utilities

import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.config.v3.Consumes
import io.ralraro.core.pattern.ContractException
import java.io.File
import kotlin.system.exitProcess

data class ContractSourceEntry(val path: String, val port: Int? = null)

/** A config source with its directory resolved; the selector passed to [contractFilePathsFrom] picks its entries. */
data class ContractSource(
    val provider: String,
    val repository: String?,
    val branch: String?,
    val directory: String,
    val testContracts: List<ContractSourceEntry>,
    val stubContracts: List<ContractSourceEntry>,
)

/** [path] is the resolved spec path, [specificationPath] the path as written in the config. */
data class ContractPathData(
    val baseDir: String,
    val path: String,
    val provider: String? = null,
    val repository: String? = null,
    val branch: String? = null,
    val specificationPath: String? = null,
    val port: Int? = null,
)

fun contractFilePathsFrom(
    configFilePath: String,
    workingDirectory: String,
    selector: (ContractSource) -> List<ContractSourceEntry>,
): List<ContractPathData> = contractFilePathsFrom(configFilePath, workingDirectory, false, selector)

/** Git sources are not checked out: each needs a local `directory` (or a clone in `<workingDirectory>/repos/<name>`). */
fun contractFilePathsFrom(
    configFilePath: String,
    workingDirectory: String,
    matchBranch: Boolean,
    selector: (ContractSource) -> List<ContractSourceEntry>,
): List<ContractPathData> {
    val config = toRalraroConfig(File(configFilePath))
    return config.sources.flatMap { source ->
        val dir = config.sourceDirectory(source, workingDirectory)
        val contractSource = ContractSource(
            provider = source.provider.toString(),
            repository = source.repository,
            branch = source.branch,
            directory = dir.path,
            testContracts = source.test.orEmpty().map { ContractSourceEntry(it) },
            stubContracts = source.stub.orEmpty().flatMap {
                when (it) {
                    is Consumes.StringValue -> listOf(ContractSourceEntry(it.value))
                    is Consumes.ObjectValue -> it.specs.map { spec -> ContractSourceEntry(spec, it.port) }
                }
            },
        )
        selector(contractSource).map { entry ->
            ContractPathData(
                baseDir = dir.path,
                path = (if (File(entry.path).isAbsolute) File(entry.path) else File(dir, entry.path)).normalize().path,
                provider = contractSource.provider,
                repository = source.repository,
                branch = source.branch,
                specificationPath = entry.path,
                port = entry.port,
            )
        }
    }
}

/** On/off and text flags: a system property first, then an environment variable. */
object Flags {
    fun getStringValue(name: String): String? = System.getProperty(name) ?: System.getenv(name)

    fun getBooleanValue(name: String, default: Boolean): Boolean =
        getStringValue(name)?.trim()?.lowercase()?.toBooleanStrictOrNull() ?: default
}

object Utilities {
    /** The environment variable first, then the system property; null when neither is set. */
    fun readEnvVarOrProperty(envVarName: String, propertyName: String): String? =
        System.getenv(envVarName) ?: System.getProperty(propertyName)
}

/** The exception's message followed by those of its causes, one per line. */
fun exceptionCauseMessage(e: Throwable): String =
    generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }.take(10)
        .map { it.message ?: it.javaClass.name }
        .distinct()
        .joinToString(System.lineSeparator())

fun exitWithMessage(message: String): Nothing {
    println(message)
    exitProcess(1)
}
