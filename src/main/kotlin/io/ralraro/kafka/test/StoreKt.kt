@file:JvmName("StoreKt")

package io.ralraro.kafka.test

import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

fun JSONObjectValue.updateValue(jsonPath: String, value: Value): UpdateResult {
    return this.updateValue(JSONPath(jsonPath), value)
}

/**
 * Replaces only keys that already exist and never creates them; every level before the leaf must
 * be an object.
 */
fun JSONObjectValue.updateValue(jsonPath: JSONPath, value: Value): UpdateResult {
    if(jsonPath.empty)
        return UpdateFailed(this)

    val next = jsonPath.next()

    if (!this.jsonObject.containsKey(next))
        return UpdateFailed(this)

    val nextValue = jsonObject.get(next)

    if (jsonPath.pointsToLeaf)
        // Builds a new map, so the receiver is left unchanged. Example: "a.b" on {"a":{"b":1}}
        // gives {"a":{"b":value}}.
        return UpdateSuccess(JSONObjectValue(this.jsonObject + (next to value)))

    if(nextValue !is JSONObjectValue)
        return UpdateFailed(this)

    val updatedValue = nextValue.updateValue(jsonPath.rest(), value)

    // A failure deeper down returns this level's object unchanged.
    return when(updatedValue) {
        is UpdateSuccess -> UpdateSuccess(JSONObjectValue(this.jsonObject + (next to updatedValue.value)))
        is UpdateFailed -> UpdateFailed(this)
    }
}
