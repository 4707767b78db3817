package io.ralraro.async.junit.report

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

private const val SKIPPED_CSS_CLASS = "icon-skipped"
private const val ERROR_CSS_CLASS = "icon-fail"
private const val PASSED_CSS_CLASS = "icon-pass"
private const val ERROR_MESSAGE_CSS_CLASS = "error-message"
private const val SKIPPED_MESSAGE_CSS_CLASS = "skipped-message"

private const val ralraroKafkaVersion = "0.22.5"

fun loadFileFromClasspath(fileName: String): InputStream =
    Thread.currentThread().contextClassLoader.getResourceAsStream(fileName)
        ?: throw IllegalArgumentException("File not found in Classpath: $fileName")

/**
 * A directory outputPath keeps fileName as the relative path under it; any other value is used as
 * the exact target file.
 */
fun loadFileFromClasspathAndSaveIt(fileName: String, outputPath: String = ".") {
    loadFileFromClasspath(fileName).use { inputStream ->
        val targetPath =
            if (File(outputPath).isDirectory) {
                Paths.get(outputPath, fileName)
            } else {
                Paths.get(outputPath)
            }

        // Creates missing folders, e.g. for a nested fileName. A bare relative target has no
        // parent, so nothing is created.
        targetPath.parent?.toFile()?.mkdirs()

        // Overwrites any existing file at the target.
        Files.copy(inputStream, targetPath, StandardCopyOption.REPLACE_EXISTING)
    }
}
