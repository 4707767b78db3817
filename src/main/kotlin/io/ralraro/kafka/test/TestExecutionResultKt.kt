@file:JvmName("TestExecutionResultKt")

package io.ralraro.kafka.test

/**
 * Drops the last dot-separated segment and returns the one before it: "place.order.request" gives
 * "order". A topic with no dot throws NoSuchElementException.
 */
fun nameFromTopic(topic: String): String {
    return topic.split(".").dropLast(1).last()
}

fun testName(test: ContractTest): String {
    return nameFromTopic(test.requestTopic)
}
