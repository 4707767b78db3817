/*
 * Holds fixed build identity values as constants, and describe joins the version with the short
 * commit into one label.
 */
package io.ralraro.async.ralraro.async.core

object VersionInfo {
    val version: String = "1.0.1-SNAPSHOT"
    val gitCommit: String = "8259244b9d6bf7411b127da74167c58de7a3ae93"
    /**
     * The first eight characters of gitCommit.
     */
    val gitShortCommit: String = "8259244b"
    val group: String = "io.ralraro.async"
    val name: String = "ralraro-async-core"

    /**
     * Returns "v1.0.1-SNAPSHOT(8259244b)".
     */
    fun describe(): String = "v" + version + "(" + gitShortCommit + ")"
}
