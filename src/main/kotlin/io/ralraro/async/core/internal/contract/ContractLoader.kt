/*
 * Finds the contract files that the config file lists, either as test contracts or as stub
 * contracts, and turns each listed path into a File. A path is looked up on disk first and then as
 * a classpath resource. Files that AsyncSpec rejects are dropped. getLoadConfig reads the config
 * file from its configured path.
 */
package io.ralraro.async.core.internal.contract

import io.ralraro.async.core.asyncapi.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.configFileName
import io.ralraro.core.configFilePath
import io.ralraro.core.isContractFile
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import java.io.File

fun getTestContractFiles(): List<File> =
    contractFilePathsFrom(configFileName, WorkingDirectory().path, ::testContractEntries).map {
        resolveFile(it.path)
    }.filter { AsyncSpec.isValid(it) }

fun getStubContractFiles(): List<File> =
    contractFilePathsFrom(configFileName, WorkingDirectory().path, ::stubContractEntries).map {
        resolveFile(it.path)
    }.filter { AsyncSpec.isValid(it) }


fun getLoadConfig(): RalraroConfig {
    return File(configFilePath).toRalraroConfig()
}

private fun resolveFile(path: String): File {
    val file = File(path)

    if (file.exists())
        return file

    // This is the classpath fallback for paths missing from disk; finding neither stops the whole
    // list with IllegalStateException.
    val resource = Thread.currentThread().contextClassLoader.getResource(path)
        ?: throw IllegalStateException("File not found at path '$path' or in classpath resources.")

    return File(resource.toURI())
}

private fun testContractEntries(source: ContractSource): List<ContractSourceEntry> {
    // Only entries whose paths isContractFile accepts go on to be resolved.
    return source.testContracts.filter { contractSourceEntry ->     isContractFile(contractSourceEntry.path) }
}

private fun stubContractEntries(source: ContractSource): List<ContractSourceEntry> {
    return source.stubContracts.filter { contractSourceEntry ->     isContractFile(contractSourceEntry.path) }
}
