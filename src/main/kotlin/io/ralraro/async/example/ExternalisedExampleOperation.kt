/*
 * A direction label and topic for one message that an example declares.
 */
package io.ralraro.async.example

data class ExternalisedExampleOperation(val direction: String, val topic: String)
