// Stand-in for the maker's io.ralraro.core.config library: reads the config file into a RalraroConfig; logging options.
package io.ralraro.core.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Utilities
import org.yaml.snakeyaml.Yaml
import java.io.File

data class LoggingConfiguration(val debug: Boolean = false) {
    companion object {
        fun LoggingFromOpts(debug: Boolean?): LoggingConfiguration = LoggingConfiguration(debug == true)
    }
}

/** Parses the YAML (or JSON) config file; `${NAME}` / `${NAME:default}` in values read env vars or system properties. */
fun toRalraroConfig(file: File): RalraroConfig {
    if (!file.isFile) throw ContractException("Config file '${file.path}' not found")
    val parsed = try {
        Yaml().load<Any?>(file.readText())
    } catch (e: Exception) {
        throw ContractException("Could not parse the config file '${file.path}': ${e.message}", exceptionCause = e)
    }
    val settings = when (parsed) {
        null -> emptyMap<String, Any?>()
        is Map<*, *> -> substitute(parsed) as Map<*, *>
        else -> throw ContractException("The config file '${file.path}' must hold a map of settings")
    }
    return RalraroConfig(settings.entries.associate { it.key.toString() to it.value }, file.absoluteFile.parentFile)
}

@JvmName("fileToRalraroConfig")
fun File.toRalraroConfig(): RalraroConfig = toRalraroConfig(this)

private val placeholder = Regex("""\$\{([A-Za-z_][A-Za-z0-9_.]*)(?::([^}]*))?}""")

private fun substitute(value: Any?): Any? = when (value) {
    is String -> placeholder.replace(value) { m ->
        Utilities.readEnvVarOrProperty(m.groupValues[1], m.groupValues[1]) ?: m.groups[2]?.value ?: m.value
    }
    is Map<*, *> -> value.entries.associate { it.key.toString() to substitute(it.value) }
    is List<*> -> value.map(::substitute)
    else -> value
}
