/*
 * Declares an event listener contract and a helper that visits each listener in list order.
 */
package io.ralraro.async.mock

interface AsyncMockListener {
    fun onEvent(event: AsyncMockEvent)
}

/**
 * Unlike the standard library onEach, this returns Unit rather than the list, and an empty list
 * runs no block.
 */
fun List<AsyncMockListener>.onEach(block: (AsyncMockListener) -> Unit) {
    for (listener in this) {
        block(listener)
    }
}
