// Stand-in for the maker's io.ralraro.core.config.v3 library: the stub entry of a config source.
package io.ralraro.core.config.v3

sealed class Consumes {
    /** A plain spec path. */
    data class StringValue(val value: String) : Consumes()

    /** Spec paths served together, optionally on their own port. */
    data class ObjectValue(val specs: List<String>, val port: Int? = null) : Consumes()
}
