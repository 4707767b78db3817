package io.ralraro.async.ralraro.async.core

object VersionInfo {
  val version: String = "1.0.1-SNAPSHOT"
  val gitCommit: String = "5483fcda21adbeb07a9d091bd8011514112ed0a4"
  val gitShortCommit: String = "5483fcda"
  val group: String = "io.ralraro.async"
  val name: String = "ralraro-async-core"
  /**
   * Hardcoded, not built from version and gitShortCommit; keep them matching.
   */
  fun describe(): String = "v1.0.1-SNAPSHOT(5483fcda)"
}
