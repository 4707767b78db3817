/*
 * Closing it interrupts the wrapped subscriber thread; nothing else happens.
 */
package io.ralraro.kafka.mock

import java.io.Closeable

class KafkaSubscriber(private val subscriberThread: Thread) : Closeable {
    override fun close() {
        subscriberThread.interrupt()
    }
}
