// Stand-in for the maker's io.ralraro.loader library: tells which files a validator can handle.
package io.ralraro.loader

import io.ralraro.core.RalraroConfig
import java.io.File

interface SpecCompatibilityChecker {
    fun isCompatibleSpecification(file: File, ralraroConfig: RalraroConfig): Boolean
    fun isCompatibleExample(file: File, ralraroConfig: RalraroConfig): Boolean
}
