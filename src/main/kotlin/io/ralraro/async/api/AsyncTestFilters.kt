package io.ralraro.async.api

/**
 * Filter configuration for test execution.
 * Used to select specific operations to test or exclude certain operations.
 */
data class AsyncTestFilters(
    val selections: List<AsyncTestOperationKey> = emptyList(),
    val exclusions: List<AsyncTestOperationKey> = emptyList()
)
