/*
 * Maps each execution mode to a log tag; NONE gives the bare tag with no label.
 */
package io.ralraro.async

enum class ExecutionMode(private val label: String) {
    TEST("Test"),
    MOCK("Mock"),
    VALIDATE("Validate"),
    NONE("");

    fun tag(): String = if (this == NONE) {
        "[Ralraro Async]"
    } else {
        "[Ralraro Async::$label]"
    }
}
