// Stand-in for the maker's io.ralraro.core.matchers library: compares example values with actual values.
package io.ralraro.core.matchers

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.value.Value

interface MatcherEngine {
    fun matchResponseValue(expected: Value, actual: Value, resolver: Resolver): Result
}
