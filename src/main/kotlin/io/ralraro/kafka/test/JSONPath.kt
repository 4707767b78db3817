/*
 * Dot-separated key path, walked one segment at a time via next and rest.
 */
package io.ralraro.kafka.test

data class JSONPath(val path: List<String>) {
    constructor(path: String) : this(path.split("."))

    val pointsToLeaf = path.size == 1
    val empty = path.isEmpty()

    fun next() = path.first()

    fun rest() = JSONPath(path.drop(1))
}
