// Stand-in for the maker's io.ralraro.core.pattern library: the Pattern contract (match, generate, parse, variants, compatibility).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

interface Pattern {
    val pattern: Any
    val typeAlias: String? get() = null
    val typeName: String

    fun matches(sampleData: Value?, resolver: Resolver): Result
    fun generate(resolver: Resolver): Value
    /** Parses text into a typed value; throws [ContractException] when the text cannot be this type. */
    fun parse(value: String, resolver: Resolver): Value
    /** A pattern matching exactly the value that [valueString] parses to. */
    fun parseToType(valueString: String, resolver: Resolver): Pattern = ExactValuePattern(parse(valueString, resolver))
    /** Valid variants of this pattern, used to generate tests and to check received messages. */
    fun newBasedOn(resolver: Resolver): Sequence<Pattern> = sequenceOf(this)
    fun newBasedOn(row: Row, resolver: Resolver): Sequence<ReturnValue<Pattern>> = newBasedOn(resolver).map { HasValue(it) }
    /** Variants whose values this pattern rejects. */
    fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration = NegativePatternConfiguration()): Sequence<ReturnValue<Pattern>> =
        typeNegatives(this, resolver, config)
    /** Success when every value [otherPattern] allows is also allowed by this pattern (backward compatibility). */
    fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes> = emptySet()): Result

    fun generateWithAll(resolver: Resolver): Value = generate(resolver)
    fun patternSet(resolver: Resolver): List<Pattern> = listOf(this)
    fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> =
        ConsumeResult(matches(sampleData.firstOrNull(), resolver), sampleData.drop(1))
    fun encompasses(others: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, lengthError: String, typeStack: Set<PairOfTypes>): ConsumeResult<Pattern, Pattern> =
        if (others.isEmpty()) ConsumeResult(Result.Failure(lengthError), others)
        else ConsumeResult(encompasses(others.first(), thisResolver, otherResolver, typeStack), others.drop(1))
    fun fitsWithin(otherPatterns: List<Pattern>, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val results = otherPatterns.map { it.encompasses(this, otherResolver, thisResolver, typeStack) }
        return results.firstOrNull { it.isSuccess() } ?: Result.fromResults(results.ifEmpty { listOf(Result.Failure("No pattern to fit within")) })
    }
    fun listOf(valueList: List<Value>, resolver: Resolver): Value = JSONArrayValue(valueList)
    fun toNullable(defaultValue: String?): Pattern = AnyPattern(listOf(NullPattern, this))
    fun resolveSubstitutions(substitution: Substitution, value: Value, resolver: Resolver, key: String?): ReturnValue<Value> = HasValue(value)
    fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> = HasValue(emptyMap())
    fun fillInTheBlanks(value: Value, resolver: Resolver): ReturnValue<Value> = fillInTheBlanks(value, resolver, false)
    fun fillInTheBlanks(value: Value, resolver: Resolver, removeExtraKeys: Boolean): ReturnValue<Value> =
        when (val result = matches(value, resolver)) {
            is Result.Failure -> HasFailure(result)
            is Result.Success -> HasValue(value)
        }
    fun addTypeAliasesToConcretePattern(concretePattern: Pattern, resolver: Resolver, typeAlias: String?): Pattern = concretePattern
    fun eliminateOptionalKey(value: Value, resolver: Resolver): Value = value
    fun fixValue(value: Value, resolver: Resolver): Value = if (matches(value, resolver).isSuccess()) value else generate(resolver)
    fun patternFrom(value: Value, resolver: Resolver, parseValueToType: (Value) -> Pattern): Pattern = parseValueToType(value)
}

data class ConsumeResult<T, U>(val result: Result = Result.Success(), val remainder: List<T> = emptyList())

/** A pair of named types being compared, so recursive schemas stop comparing once a pair repeats. */
data class PairOfTypes(val thisType: String, val otherType: String)

class Row

object IgnoreUnexpectedKeys

internal fun describe(value: Value?): String = value?.displayableValue() ?: "nothing"

/**
 * A failure worded by the resolver's [io.ralraro.core.MismatchMessages]; a wording that is blank means the caller does
 * not count that kind of mismatch (compatibility checks use this), so it gives success.
 */
internal fun mismatch(message: String, ruleViolation: String? = null): Result =
    if (message.isBlank()) Result.Success() else Result.Failure(message, ruleViolation = ruleViolation)

internal fun typeMismatch(expectedType: String, actual: Value?, resolver: Resolver): Result = mismatch(
    if (actual == null) resolver.mismatchMessages.mismatchMessage(expectedType, "nothing")
    else resolver.mismatchMessages.typeMismatch(expectedType, actual.displayableValue(), actual.displayableType())
)

internal fun valueMismatch(expected: String, actual: Value?, resolver: Resolver): Result =
    mismatch(resolver.mismatchMessages.mismatchMessage(expected, describe(actual)))

internal fun patternMismatch(expected: Pattern, actual: Pattern, resolver: Resolver): Result =
    mismatch(resolver.mismatchMessages.patternMismatch(expected.typeName, actual.typeName), ruleViolation = "type changed")

/**
 * Compatibility of a scalar pattern with [other]: every alternative of a union, every enum value and an exact value
 * must be accepted; another pattern is accepted when [sameType] says so.
 */
internal fun scalarEncompasses(
    thisPattern: Pattern, other: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>,
    sameType: (Pattern) -> Boolean,
): Result = when (val o = resolvedHop(other, otherResolver)) {
    is AnyPattern -> Result.fromResults(o.pattern.map { thisPattern.encompasses(it, thisResolver, otherResolver, typeStack) })
    is ExactValuePattern -> thisPattern.matches(o.pattern, thisResolver)
    is EnumPattern -> Result.fromResults(o.values.map { thisPattern.matches(it, thisResolver) })
    else -> if (sameType(o)) Result.Success() else patternMismatch(thisPattern, o, thisResolver)
}

/** Patterns of other types whose generated values [pattern] rejects. */
internal fun typeNegatives(pattern: Pattern, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
    if (!config.withDataTypeNegatives) emptySequence()
    else sequenceOf(StringPattern(), NumberPattern(), BooleanPattern(), NullPattern)
        .filter { candidate -> !pattern.matches(candidate.generate(resolver), resolver).isSuccess() }
        .map { HasValue(it) }
