/*
 * Names the two AsyncAPI major versions a spec can carry.
 */
package io.ralraro.async.pattern

enum class AsyncApiVersion {
    V2,
    V3,
}
