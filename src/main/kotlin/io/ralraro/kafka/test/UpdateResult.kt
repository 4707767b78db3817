package io.ralraro.kafka.test

import io.ralraro.core.value.JSONObjectValue

/**
 * The object after an update by JSON path: changed on success, unchanged on failure.
 */
sealed class UpdateResult(val value: JSONObjectValue)

class UpdateSuccess(value: JSONObjectValue) : UpdateResult(value)

class UpdateFailed(value: JSONObjectValue) : UpdateResult(value)
