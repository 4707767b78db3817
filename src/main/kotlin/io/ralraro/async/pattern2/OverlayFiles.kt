/*
 * Resolves and reads the overlay text for an AsyncAPI spec, looking in the mode's config, then a
 * flag, then a file next to the spec. It also writes a string to a file, turns a null Result into
 * success, and compares enum names without regard to case.
 */
package io.ralraro.async.pattern2

import io.ralraro.async.ExecutionMode
import io.ralraro.async.asString
import io.ralraro.async.config.ralraroConfig
import io.ralraro.async.consoleLogWithTag
import io.ralraro.async.constants.RALRARO_OVERLAY_FILE
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.utilities.Flags
import io.ralraro.reporter.model.SpecType
import java.io.File

/**
 * A null receiver becomes a new Result.Success(); a non-null result is returned unchanged.
 */
internal fun Result?.orSuccess(): Result = this ?: Result.Success()

fun writeJsonToFile(json: String, path: String): File {
    val file = File(path)
    // Creates any missing parent directories so the writer can open a new path; a bare file name
    // has no parent, so this step is skipped.
    file.parentFile?.mkdirs()
    // use closes the writer even if write throws, and an existing file is overwritten, not
    // appended to.
    file.writer().use { it.write(json.asString()) }
    return file
}

/**
 * Precedence: the config path for the mode, then the RALRARO_OVERLAY_FILE flag, then "<spec
 * name>_overlay.yaml" beside the spec. An explicit path that does not exist throws. An absent
 * fallback yields an empty string.
 */
fun readOverlayText(file: File, mode: ExecutionMode): String {
    // Only TEST and MOCK consult the config; any other mode goes straight to the flag lookup.
    val overlayFile = when (mode) {
        ExecutionMode.TEST -> ralraroConfig().getTestOverlayFilePath(file, SpecType.ASYNCAPI)?.let(::File)
        ExecutionMode.MOCK -> ralraroConfig().getStubOverlayFilePath(file, SpecType.ASYNCAPI)?.let(::File)
        else -> null
    }
    if (overlayFile != null) {
        // The log line is written before the existence check, so a missing file is logged as
        // applied just before the exception.
        consoleLogWithTag("Applying the overlay file specified at: ${overlayFile.path}", mode)
        return when {
            overlayFile.exists() -> overlayFile.readText()
            else -> throw ContractException("Could not find overlay file at ${overlayFile.path}", overlayFile.path)
        }
    }

    // Reached only when the config gave no path for this mode.
    val envOverlayFile = Flags.getStringValue(RALRARO_OVERLAY_FILE)
    if (envOverlayFile != null) {
        consoleLogWithTag("Applying the overlay file specified at: ${File(envOverlayFile).path}", mode)
        return when {
            File(envOverlayFile).exists() -> File(envOverlayFile).readText()
            else -> throw ContractException("Could not find overlay file at ${envOverlayFile}", envOverlayFile)
        }
    }

    // Falls back to "<spec name>_overlay.yaml" next to the spec file
    val overlayFileFromSpecName =
        (file.parentFile ?: File(".")).resolve("${file.nameWithoutExtension}_overlay.yaml")

    // For a spec at "api/orders.yaml" this checks "api/orders_overlay.yaml"; a bare "orders.yaml"
    // has no parent, so "./orders_overlay.yaml" is checked.
    return if (overlayFileFromSpecName.exists()) {
        consoleLogWithTag("Applying the overlay file specified at: ${overlayFileFromSpecName.path}", mode)
        overlayFileFromSpecName.readText()
    } else ""
}

/**
 * Another enum matches by name and a String matches the name directly, so TEST equals "test"; any
 * other value, including null, gives false.
 */
internal fun Enum<*>.equalsIgnoreCaseName(other: Any?): Boolean = when (other) {
    is Enum<*> -> this.name.equals(other.name, ignoreCase = true)
    is String -> this.name.equals(other, ignoreCase = true)
    else -> false
}
