/*
 * Holds the category label attached to the async CLI commands.
 */
package io.ralraro.async.examples.cli

object AsyncConstants {
    const val CATEGORY = "Async"
}
