// Stand-in for the maker's io.ralraro.enterprise.core.matchers library: example-versus-actual value matching.
package io.ralraro.enterprise.core.matchers

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.matchers.MatcherEngine
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.value.Value

/** Each value in [expected] must be in [actual] (exactly, or by type for "(type)" placeholders); extra actual keys are allowed. */
class EnterpriseMatcherEngine : MatcherEngine {
    override fun matchResponseValue(expected: Value, actual: Value, resolver: Resolver): Result =
        expected.exactMatchElseType().matches(actual, resolver.withUnexpectedKeyCheck(IgnoreUnexpectedKeys))
}
