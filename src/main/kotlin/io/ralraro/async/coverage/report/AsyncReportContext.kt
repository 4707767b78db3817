/*
 * Holds the records, specifications, config and test type of one report run, and groups the
 * operations that each specification defines.
 */
package io.ralraro.async.coverage.report

import io.ralraro.async.ctrf.AsyncTestResultRecord
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig

data class AsyncReportContext(
    val testResultRecords: List<AsyncTestResultRecord>,
    val specifications: List<AsyncSpec>,
    val ralraroConfig: RalraroConfig,
    val testType: String,
) {
    fun groupOperationsBySpecification(): Set<AsyncSpecWithOperations> {
        // Each spec loads its exchanges with its own resolver, and every exchange yields
        // (operation, action) pairs for testType. The sets collapse equal pairs and equal spec
        // entries.
        return specifications.map { spec ->
            val operations =
                spec.loadOperations(spec.featureMetadata.resolver)
                    .flatMap { exchange ->
                        exchange
                            .toOperationMappings(testType, spec, ralraroConfig)
                            .map { (operation, action) ->
                                AsyncAPIOperationWithAction(operation, action)
                            }
                    }

            AsyncSpecWithOperations(spec, operations.toSet())
        }.toSet()
    }
}
