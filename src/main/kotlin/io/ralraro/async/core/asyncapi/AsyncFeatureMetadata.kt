/*
 * Bundles a spec file, its resolver and the parsed spec; each scenarios() call reloads scenarios
 * from the spec through that resolver.
 */
package io.ralraro.async.core.asyncapi

import io.ralraro.async.core.operation.OperationExchange
import io.ralraro.core.Resolver
import java.io.File

data class AsyncFeatureMetadata(val specFile: File, val resolver: Resolver, val spec: AsyncSpec) {
    fun scenarios(): List<OperationExchange> = spec.loadScenarios(resolver)
}
