/*
 * Exposes fixed build metadata constants; describe returns only the version prefixed with v,
 * omitting the commit, group and name.
 */
package io.ralraro.enterprise.async

object VersionInfo {
    val version: String = "1.17.0"
    val gitCommit: String = "7fbc1453ae304c00fcb718cd9d6a352c0c5ca107"
    val gitShortCommit: String = "7fbc1453"
    val group: String = "io.ralraro.enterprise"
    val name: String = "async"

    fun describe(): String = "v$version"
}
