/*
 * Names the two AsyncAPI major versions a loaded specification can report.
 */
package io.ralraro.async.core.asyncapi

enum class AsyncApiVersion {
    V2, V3;
}
