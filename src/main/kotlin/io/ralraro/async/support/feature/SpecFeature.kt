/*
 * Builds a feature from a spec file. The factory derives execution info from the file, loads the
 * spec and takes the resolver from its feature metadata. It then expands the spec into scenarios
 * with the function the caller supplies. The feature that results holds the file, the expanded
 * scenarios, that same resolver and the execution mode, so the scenarios and the feature resolve
 * through one shared resolver.
 */
package io.ralraro.async.support.feature

import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.result.TopicSubscriber as AsyncScenario
import io.ralraro.core.IFeature
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import java.io.File

class SpecFeature(
    val specFile: File,
    val channels: List<AsyncScenario>,
    val resolver: Resolver,
    val executionMode: ExecutionMode
) : IFeature {
    companion object Factory {
        fun create(
            specFile: File,
            executionMode: ExecutionMode,
            verboseValidation: Boolean,
            ralraroConfig: RalraroConfig,
            expandSpecWithParametrizedExamples: (AsyncSpec, Resolver) -> List<AsyncScenario>
        ): SpecFeature {
            val specExecutionInfo = SpecExecutionInfo.from(specFile)

            val featureMetadata = AsyncSpec.loadSpec(specExecutionInfo, executionMode).featureMetadata

            val resolver = featureMetadata.resolver
            val expandedScenarios = expandSpecWithParametrizedExamples(
                featureMetadata.spec,
                resolver
            )

            return SpecFeature(
                specFile,
                expandedScenarios,
                resolver,
                executionMode
            )
        }
    }
}
