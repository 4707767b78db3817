/*
 * Stores an elapsed span; formatSeconds turns 1234 into "1.234" and 5 into "0.005".
 */
package io.ralraro.async.coverage.model

data class Duration(val elapsed: Long) {
    constructor(start: Long, end: Long) : this(end - start)
    fun formatSeconds(): String = "${elapsed / 1000}.${(elapsed % 1000).toString().padStart(3, '0')}"
}
