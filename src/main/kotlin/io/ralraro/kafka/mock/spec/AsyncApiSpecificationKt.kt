package io.ralraro.kafka.mock.spec

/**
 * Strips one trailing "?" only; a key without it comes back unchanged.
 */
fun withoutOptionality(key: String) = key.removeSuffix("?")
