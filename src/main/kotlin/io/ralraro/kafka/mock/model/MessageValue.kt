/*
 * Holds a parsed message as an optional payload value and an optional headers object.
 */
package io.ralraro.kafka.mock.model

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

class MessageValue(val payload: Value? = null, val headers: JSONObjectValue? = null)
