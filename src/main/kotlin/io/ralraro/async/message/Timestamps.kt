/*
 * Gives the current instant for report timestamps and holds a TIMESTAMP label constant.
 */
package io.ralraro.async.message

import java.time.Instant

object Timestamps {
    const val timestampLabel = "TIMESTAMP"

    fun now(): Instant {
        return Instant.now()
    }
}
