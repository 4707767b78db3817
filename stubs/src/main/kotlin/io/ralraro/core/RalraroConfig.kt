// Stand-in for the maker's io.ralraro.core config library: RalraroConfig loaded from the project's YAML config file.
package io.ralraro.core

import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.config.v3.Consumes
import io.ralraro.core.utilities.Utilities
import io.ralraro.reporter.ctrf.model.CtrfSpecConfig
import io.ralraro.reporter.model.SpecType
import java.io.File
import java.nio.file.Path

/** Env var or system property naming the config file; otherwise the first of [defaultConfigFileNames] present. */
const val CONFIG_FILE_VARIABLE = "RALRARO_CONFIG"
private val defaultConfigFileNames = listOf("ralraro.yaml", "ralraro.yml", "ralraro.json")

val configFileName: String
    get() = Utilities.readEnvVarOrProperty(CONFIG_FILE_VARIABLE, CONFIG_FILE_VARIABLE)?.takeIf { it.isNotBlank() }
        ?: defaultConfigFileNames.firstOrNull { File(it).isFile } ?: defaultConfigFileNames.first()

val configFilePath: String
    get() = File(configFileName).absolutePath

fun isContractFile(path: String): Boolean = File(path).extension.lowercase() in setOf("yaml", "yml", "json")

fun loadRalraroConfig(): RalraroConfig = toRalraroConfig(File(configFilePath))

fun loadRalraroConfigIfAvailableElseDefault(): RalraroConfig =
    File(configFilePath).takeIf { it.isFile }?.let { toRalraroConfig(it) } ?: RalraroConfig()

class WorkingDirectory(val path: String = ".ralraro")

/** One contract source of the config; `stub` entries are a path or `{port, specs}`. */
data class Source(
    val provider: Any? = "filesystem",
    val repository: String? = null,
    val branch: String? = null,
    val directory: String? = null,
    val test: List<String>? = null,
    val stub: List<Consumes>? = null,
) {
    internal companion object {
        fun from(raw: Any?): Source {
            val map = raw.asMap()
            return Source(
                provider = map["provider"]?.toString() ?: if (map["repository"] != null) "git" else "filesystem",
                repository = map["repository"]?.toString(),
                branch = map["branch"]?.toString(),
                directory = map["directory"]?.toString(),
                test = map["test"]?.let(::strings),
                stub = (map["stub"] ?: map["mock"])?.let { entries ->
                    (entries as? List<*> ?: listOf(entries)).map { entry ->
                        if (entry is Map<*, *>) Consumes.ObjectValue(strings(entry["specs"]), (entry["port"] as? Number)?.toInt() ?: entry["port"]?.toString()?.toIntOrNull())
                        else Consumes.StringValue(entry.toString())
                    }
                },
            )
        }
    }
}

/** The per-spec test or mock settings: the mode's section merged with the spec's own entry under `specs`. */
class SpecConfig(private val settings: Map<String, Any?>) {
    fun resolvedConfig(): Map<String, Any?> = settings
}

/**
 * The config: [settings] is the parsed file (format: README), relative paths in it are resolved against [baseDir],
 * the directory of the config file.
 */
class RalraroConfig(
    private val settings: Map<String, Any?> = emptyMap(),
    val baseDir: File = File("").absoluteFile,
) {
    val sources: List<Source> = (settings["sources"] as? List<*>).orEmpty().map(Source::from)
    val matchBranchEnabled: Boolean = bool(settings["matchBranch"]) ?: false
    val examples: List<String> = strings(settings["examples"]).map(::resolvePath)
    val testStrictMode: Boolean? get() = bool(test["strictMode"])
    val stubStartTimeoutInMilliseconds: Long = mock["startTimeoutInMilliseconds"]?.toString()?.toLongOrNull() ?: 30_000L

    private val test: Map<String, Any?> get() = settings["test"].asMap()
    private val mock: Map<String, Any?> get() = (settings["mock"] ?: settings["stub"]).asMap()

    fun getStubStrictMode(specFile: File): Boolean? = bool(specEntry(mock, specFile)["strictMode"]) ?: bool(mock["strictMode"])

    fun getTestExampleDirs(specFile: File): List<String> = exampleDirs(test, specFile)
    fun getStubExampleDirs(specFile: File): List<String> = exampleDirs(mock, specFile)

    fun getTestOverlayFilePath(specFile: File, specType: SpecType): String? = overlay(test, specFile)
    fun getStubOverlayFilePath(specFile: File, specType: SpecType): String? = overlay(mock, specFile)

    fun testConfigFor(specFile: File, specType: SpecType): SpecConfig? = specConfig(test, specFile)
    fun stubConfigFor(specFile: File, specType: SpecType): SpecConfig? = specConfig(mock, specFile)

    fun isResponseValueValidationEnabled(): Boolean = bool(settings["validateResponseValues"]) ?: false

    fun getReportDirPath(suffix: String): Path =
        File(resolvePath(settings["reportDir"]?.toString() ?: "build/reports/ralraro")).toPath().resolve(suffix)

    fun getCtrfSpecConfig(specFile: File, testType: String, protocol: String, specType: String): CtrfSpecConfig {
        val source = sourceOf(specFile)
        val specification = runCatching { specFile.canonicalFile.relativeToOrNull(baseDir.canonicalFile)?.path }.getOrNull() ?: specFile.path
        return CtrfSpecConfig(protocol, specType, specification, source?.provider?.toString(), source?.repository, source?.branch, testType)
    }

    internal fun resolvePath(path: String): String =
        if (File(path).isAbsolute) path else File(baseDir, path).normalize().path

    /** The directory the source's spec paths are relative to. */
    internal fun sourceDirectory(source: Source, workingDirectory: String): File {
        source.directory?.let { return File(resolvePath(it)) }
        if (source.repository == null) return baseDir
        val checkout = File(resolvePath(workingDirectory), "repos/" + source.repository.trimEnd('/').substringAfterLast('/').removeSuffix(".git"))
        if (checkout.isDirectory) return checkout
        throw io.ralraro.core.pattern.ContractException(
            "The git source '${source.repository}' is not checked out: clone it and give its local path as `directory`"
        )
    }

    private fun sourceOf(specFile: File): Source? {
        val target = specFile.canonicalOrAbsolute()
        return sources.firstOrNull { source ->
            val dir = runCatching { sourceDirectory(source, WorkingDirectory().path) }.getOrNull() ?: return@firstOrNull false
            val paths = source.test.orEmpty() + source.stub.orEmpty().flatMap {
                when (it) { is Consumes.StringValue -> listOf(it.value); is Consumes.ObjectValue -> it.specs }
            }
            paths.any { File(dir, it).canonicalOrAbsolute() == target }
        }
    }

    private fun specEntry(section: Map<String, Any?>, specFile: File): Map<String, Any?> {
        val specs = section["specs"].asMap()
        val target = specFile.canonicalOrAbsolute()
        return (specs.entries.firstOrNull { File(resolvePath(it.key)).canonicalOrAbsolute() == target }
            ?: specs.entries.firstOrNull { it.key == specFile.name })?.value.asMap()
    }

    private fun exampleDirs(section: Map<String, Any?>, specFile: File): List<String> =
        (strings(section["examples"]) + strings(specEntry(section, specFile)["examples"])).map(::resolvePath).distinct()

    private fun overlay(section: Map<String, Any?>, specFile: File): String? =
        (specEntry(section, specFile)["overlay"] ?: section["overlay"])?.toString()?.let(::resolvePath)

    private fun specConfig(section: Map<String, Any?>, specFile: File): SpecConfig? {
        val entry = specEntry(section, specFile)
        if (section.isEmpty() && entry.isEmpty()) return null
        return SpecConfig(deepMerge(section - reservedKeys, entry - reservedKeys))
    }

    companion object {
        private val reservedKeys = setOf("strictMode", "examples", "overlay", "specs", "startTimeoutInMilliseconds")

        /** The config file's settings when there is one, else the defaults. */
        operator fun invoke(): RalraroConfig = loadRalraroConfigIfAvailableElseDefault()

        fun getSources(config: RalraroConfig): List<Source> = config.sources
    }
}

private fun File.canonicalOrAbsolute(): File = runCatching { canonicalFile }.getOrElse { absoluteFile.normalize() }

internal fun Any?.asMap(): Map<String, Any?> =
    (this as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()

internal fun strings(value: Any?): List<String> = when (value) {
    null -> emptyList()
    is List<*> -> value.filterNotNull().map { it.toString() }
    else -> value.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }
}

private fun bool(value: Any?): Boolean? = when (value) {
    is Boolean -> value
    null -> null
    else -> value.toString().trim().lowercase().toBooleanStrictOrNull()
}

@Suppress("UNCHECKED_CAST")
private fun deepMerge(base: Map<String, Any?>, override: Map<String, Any?>): Map<String, Any?> =
    (base.keys + override.keys).associateWith { key ->
        val b = base[key]; val o = override[key]
        when {
            key !in override -> b
            b is Map<*, *> && o is Map<*, *> -> deepMerge(b.asMap(), o.asMap())
            else -> o
        }
    }
