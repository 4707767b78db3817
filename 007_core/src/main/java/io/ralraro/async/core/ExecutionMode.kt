package io.ralraro.async.core

enum class ExecutionMode(private val label: String) {
    TEST("Test"),
    MOCK("Mock"),
    NONE("");

    /**
     * NONE has an empty label, so it gets the bare tag instead.
     */
    fun tag(): String = if(this == NONE) "[Ralraro]" else "[Ralraro::${label}]"
}
