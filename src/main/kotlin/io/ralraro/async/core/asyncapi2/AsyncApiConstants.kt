/*
 * Defines one shared constant, the suffix that marks examples.
 */
package io.ralraro.async.core.asyncapi2

const val EXAMPLES_SUFFIX = "_examples"
