package io.ralraro.async.cli

import io.ralraro.async.test.RalraroAsyncContractTest

/**
 * Adds no members; all behaviour comes from RalraroAsyncContractTest.
 */
class AsyncContractTestRunner : RalraroAsyncContractTest
