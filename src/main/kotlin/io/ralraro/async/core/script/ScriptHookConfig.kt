/*
 * One hook entry; a null platform matches every platform.
 */
package io.ralraro.async.core.script

data class ScriptHookConfig(
    val platform: String?,
    val command: List<String>,
    val expectedExitCode: Int = 0,
    val expectedOutput: String? = null,
)
