/*
 * Holds an elapsed time in milliseconds and prints it as seconds.
 */
package io.ralraro.kafka.test

data class Duration(val elapsed: Long) {
    constructor(startTime: Long, endTime: Long) : this(endTime - startTime)

    fun asString(): String {
        val durationInSeconds = elapsed / 1000
        val remainingMilliseconds = elapsed % 1000

        // Example: 1234 gives "1.234" and 5 gives "0.005".
        return "$durationInSeconds.${remainingMilliseconds.toString().padStart(3, '0')}"
    }
}
