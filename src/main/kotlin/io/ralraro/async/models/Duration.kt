package io.ralraro.async.models

data class Duration(val elapsed: Long) {
    constructor(startTime: Long, endTime: Long) : this(endTime - startTime)

    fun asString(): String {
        // Integer division and remainder: 65432 ms gives "65.432".
        val durationInSeconds = elapsed / 1000
        val remainingMilliseconds = elapsed % 1000
        // Milliseconds are zero-padded so that e.g. 1005 ms reads as 1.005 seconds
        return "$durationInSeconds.${remainingMilliseconds.toString().padStart(3, '0')}"
    }
}
