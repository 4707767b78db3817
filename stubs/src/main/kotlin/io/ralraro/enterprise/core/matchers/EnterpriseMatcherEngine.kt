// Stand-in for the maker's io.ralraro.enterprise.core.matchers library: example-versus-actual value matching.
package io.ralraro.enterprise.core.matchers

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.matchers.MatcherEngine
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value

/**
 * Each key of [expected] must be in [actual] with a value of the same type; extra actual keys are allowed.
 * Equal values are left to the strict example check.
 */
class EnterpriseMatcherEngine : MatcherEngine {
    override fun matchResponseValue(expected: Value, actual: Value, resolver: Resolver): Result =
        expected.typePattern().matches(actual, resolver.withUnexpectedKeyCheck(IgnoreUnexpectedKeys))

    // The type of each value; a "(type)" placeholder stands for its type.
    private fun Value.typePattern(): Pattern = when (this) {
        is StringValue -> if (DeferredPattern.isBuiltIn(string)) DeferredPattern(string) else type()
        is JSONObjectValue -> JSONObjectPattern(jsonObject.mapValues { it.value.typePattern() })
        is JSONArrayValue -> ListPattern(list.firstOrNull()?.typePattern() ?: AnythingPattern)
        else -> type()
    }
}
