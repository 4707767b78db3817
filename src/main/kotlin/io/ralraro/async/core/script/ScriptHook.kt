package io.ralraro.async.core.script

/**
 * A hook run around an example; [execute] tells whether it passed.
 */
interface ScriptHook {
    val hookType: HookType
    suspend fun execute(): Boolean
}

enum class HookType {
    SCRIPT
}

/**
 * Names the running platform as script entries are matched against it: "windows", "macos" or "linux".
 */
object PlatformDetector {
    fun currentPlatform(): String {
        val osName = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            osName.startsWith("windows") -> "windows"
            osName.startsWith("mac") -> "macos"
            else -> "linux"
        }
    }
}
