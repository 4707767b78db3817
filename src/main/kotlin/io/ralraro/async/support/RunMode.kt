/*
 * Lists the three run modes: mock, test and examples.
 */
package io.ralraro.async.support

enum class RunMode {
    MOCK,
    TEST,
    EXAMPLES
}
