/*
 * Loads classpath resources through the thread's context class loader as a stream, as text, or
 * copied to disk, and deletes files.
 */
package io.ralraro.kafka.test

import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.io.InputStream

fun loadFileFromClasspathAsString(fileName: String): String {
    return loadFileFromClasspath(fileName).bufferedReader().use { reader ->
        reader.readText()
    }
}

fun loadFileFromClasspathAndSaveIt(fileName: String, outputPath: String = ".") {
    loadFileFromClasspath(fileName).use { inputStream ->
        val outputPathToUse = if (File(outputPath).isDirectory) {
            Paths.get(outputPath, fileName)
        } else {
            Paths.get(outputPath)
        }

        outputPathToUse.parent?.toFile()?.mkdirs()
        Files.copy(inputStream, outputPathToUse, StandardCopyOption.REPLACE_EXISTING)
    }
}

fun loadFileFromClasspath(fileName: String): InputStream {
    // A missing resource throws rather than returning null.
    return Thread.currentThread().contextClassLoader.getResourceAsStream(fileName) ?: throw IllegalArgumentException("File not found in Classpath: $fileName")
}

fun deleteFile(filePath: String) {
    val file = File(filePath)
    if(file.exists())
        file.delete()
}
