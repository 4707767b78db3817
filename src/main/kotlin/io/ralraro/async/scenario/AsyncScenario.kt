package io.ralraro.async.scenario

import io.ralraro.async.test.AsyncContractTest
import io.ralraro.kafka.test.Store

/**
 * A source of contract tests; the store, when given, carries values saved between tests.
 */
abstract class AsyncScenario {
    abstract fun generateTests(store: Store? = null): List<AsyncContractTest>

    open fun topics(): List<String> = emptyList()
}
