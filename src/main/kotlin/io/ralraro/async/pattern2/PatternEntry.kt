/*
 * Pairs a pattern with its path and whether it is optional.
 */
package io.ralraro.async.pattern2

import io.ralraro.core.pattern.Pattern

data class PatternEntry(val pattern: Pattern, val path: String, val isOptional: Boolean)
