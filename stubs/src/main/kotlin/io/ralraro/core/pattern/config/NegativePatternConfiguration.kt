// Stand-in for the maker's io.ralraro.core.pattern.config library: options for negative (invalid) pattern variants.
package io.ralraro.core.pattern.config

data class NegativePatternConfiguration(val withDataTypeNegatives: Boolean = true)
