package io.ralraro.async.ralraro.async.core

object VersionInfo {
    @get:JvmName("getVersion")
    val version: String = "1.0.1-SNAPSHOT"
    @get:JvmName("getGitCommit")
    val gitCommit: String = "8259244b9d6bf7411b127da74167c58de7a3ae93"
    @get:JvmName("getGitShortCommit")
    val gitShortCommit: String = "8259244b"
    @get:JvmName("getGroup")
    val group: String = "io.ralraro.async"
    @get:JvmName("getName")
    val name: String = "ralraro-async-core"

    /**
     * Returns "v1.0.1-SNAPSHOT(8259244b)" from literals rather than the properties, so edit both
     * together.
     */
    fun describe(): String = "v" + "1.0.1-SNAPSHOT" + "(" + "8259244b" + ")"
}
