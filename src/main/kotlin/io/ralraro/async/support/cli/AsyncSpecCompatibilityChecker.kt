/*
 * Tells the loader which files this async module accepts: files that AsyncSpec recognises as
 * specifications, checked quietly, and any file with a json extension as an example.
 */
package io.ralraro.async.support.cli

import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig
import io.ralraro.loader.SpecCompatibilityChecker
import java.io.File

internal class AsyncSpecCompatibilityChecker : SpecCompatibilityChecker {
    override fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean =
        AsyncSpec.isSpecFile(file, verbose = false)

    override fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean =
        file.extension == "json"
}
