/*
 * Finds the async specification files listed for tests or for stubs in the contract config file.
 * Each lookup passes the config path, the working directory and the branch-matching flag from
 * ralraroConfig() to contractFilePathsFrom. It also passes a filter that keeps only contract files
 * from the test or the stub list. Each result is then wrapped in a SpecExecutionInfo, and only
 * files that AsyncSpec accepts as spec files are kept. Building a SpecExecutionInfo resolves the
 * path first on disk and then on the classpath, so a path that resolves nowhere throws before the
 * spec-file filter runs.
 */
package io.ralraro.async.config

import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.core.WorkingDirectory
import io.ralraro.core.configFileName
import io.ralraro.core.configFilePath
import io.ralraro.core.config.toRalraroConfig
import io.ralraro.core.isContractFile
import io.ralraro.core.utilities.ContractPathData
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractSourceEntry
import io.ralraro.core.utilities.contractFilePathsFrom
import java.io.File
import java.nio.file.Path

/**
 * Picks the shorter of path and specificationPath. For example, path "a/b/spec.yaml" with
 * specificationPath "spec.yaml" gives "spec.yaml"; equal lengths give specificationPath, and a
 * null specificationPath gives path.
 */
private fun specPathFromConfig(contractPathData: ContractPathData): String =
    contractPathData.specificationPath?.let { specPath ->
        if (contractPathData.path.length < specPath.length) contractPathData.path
        else specPath
    } ?: contractPathData.path

fun testSpecFiles(): List<File> = testSpecFiles(configFileName).map { it.file }

fun testSpecExecutionInfos(): List<SpecExecutionInfo> = testSpecFiles(configFileName)

fun stubSpecFiles(): List<File> = stubSpecFiles(configFileName).map { it.file }

fun stubSpecExecutionInfos(): List<SpecExecutionInfo> = stubSpecFiles(configFileName)

/**
 * ralraroConfig() is read on every call, so a config that cannot be read supplies the default
 * matchBranchEnabled.
 */
fun testSpecFiles(configFilePath: String): List<SpecExecutionInfo> =
    contractFilePathsFrom(
        configFilePath, WorkingDirectory().path, ralraroConfig().matchBranchEnabled, ::filterTestContracts,
    ).map(::SpecExecutionInfo).filter { AsyncSpec.isSpecFile(it.file) }

fun stubSpecFiles(configFilePath: String): List<SpecExecutionInfo> =
    contractFilePathsFrom(
        configFilePath, WorkingDirectory().path, ralraroConfig().matchBranchEnabled, ::filterStubContracts,
    ).map(::SpecExecutionInfo).filter { AsyncSpec.isSpecFile(it.file) }

private fun filterTestContracts(source: ContractSource): List<ContractSourceEntry> =
    source.testContracts.filter { path -> isContractFile(path.path) }

private fun filterStubContracts(source: ContractSource): List<ContractSourceEntry> =
    source.stubContracts.filter { path -> isContractFile(path.path) }

/**
 * Any failure to read or parse the config file, Errors included, yields a default RalraroConfig
 * instead of propagating.
 */
fun ralraroConfig(): RalraroConfig =
    try {
        toRalraroConfig(File(configFilePath))
    } catch (e: Throwable) {
        RalraroConfig()
    }

/**
 * Delegates to getReportDirPath with the fixed name "async".
 */
fun RalraroConfig.asyncReportDirPath(): Path = getReportDirPath("async")

/**
 * Loads a file as a File. First tries to load as a filesystem path,
 * uses classpath resource if not found.
 */
fun resolveFile(path: String): File {
    val filesystemFile = File(path)
    if (filesystemFile.exists()) return filesystemFile

    // The lookup uses the thread's context class loader; error() throws IllegalStateException when
    // neither the disk nor the classpath has the file.
    val url = Thread.currentThread().contextClassLoader.getResource(path)
        ?: error("File not found at path '$path' or in classpath resources.")

    return File(url.toURI())
}

class SpecExecutionInfo(val file: File, val port: Int?, val filePathFromConfig: String) {
    constructor(contractPathData: ContractPathData) : this(
        file = resolveFile(contractPathData.path),
        port = contractPathData.port,
        filePathFromConfig = specPathFromConfig(contractPathData),
    )

    companion object {
        // A File given directly has no port, and its own path becomes filePathFromConfig.
        fun from(file: File): SpecExecutionInfo {
            return SpecExecutionInfo(file, null, file.path)
        }
    }
}
