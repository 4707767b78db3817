/*
 * Lists the two operation kinds, whose toString gives the lowercase name.
 */
package io.ralraro.async.models

enum class OperationType(private val value: String) {
    PUBLISH("publish"),
    SUBSCRIBE("subscribe");

    override fun toString() = value
}
