/*
 * Describes a named example message tied to a pattern, a topic and an operation.
 */
package io.ralraro.async.models

import io.ralraro.async.patterns.MessagePattern

data class MessageExample(val name: String, val payload: String, val pattern: MessagePattern, val topic: String, val operation: String, val headers: Map<String, String> = emptyMap())
