/*
 * Names the two async actions, each printing as its lowercase label.
 */
package io.ralraro.async.v3.spec

enum class AsyncAction(private val label: String) {
    SEND("send"),
    RECEIVE("receive");

    override fun toString(): String = label
}
