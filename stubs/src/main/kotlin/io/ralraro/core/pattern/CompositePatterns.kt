// Stand-in for the maker's io.ralraro.core.pattern library: composite patterns (union, named reference, JSON object, list).
package io.ralraro.core.pattern

import io.ralraro.core.PatternCycleException
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value

/** A union: a value matches when any alternative matches it. */
data class AnyPattern(
    override val pattern: List<Pattern>,
    override val typeAlias: String? = null,
    val extensions: Map<String, Any> = emptyMap(),
) : Pattern {
    override val typeName get() = pattern.joinToString(" or ") { it.typeName }

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        val results = pattern.map { it.matches(sampleData, resolver) }
        if (results.any { it.isSuccess() }) return Result.Success()
        val failures = pattern.zip(results).filter { it.first !is NullPattern }.map { it.second as Result.Failure }
        return failures.singleOrNull() ?: Result.Failure(
            causes = listOf(Result.FailureCause(resolver.mismatchMessages.mismatchMessage(typeName, describe(sampleData)))) +
                failures.map { Result.FailureCause(cause = it) }
        )
    }

    override fun generate(resolver: Resolver): Value {
        var error: ContractException? = null
        for (alternative in pattern.sortedBy { it is NullPattern }) {
            try { return alternative.generate(resolver) } catch (e: ContractException) { error = e }
        }
        throw error ?: ContractException("No alternative to generate a value from")
    }

    override fun parse(value: String, resolver: Resolver): Value {
        val parsed = pattern.mapNotNull { runCatching { it.parse(value, resolver) }.getOrNull() }
        return parsed.firstOrNull { matches(it, resolver).isSuccess() } ?: parsed.firstOrNull()
            ?: throw ContractException("Expected $typeName, actual was \"$value\"")
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.asSequence().flatMap { it.newBasedOn(resolver) }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val other = resolvedHop(otherPattern, otherResolver)
        if (other is AnyPattern) return Result.fromResults(other.pattern.map { encompasses(it, thisResolver, otherResolver, typeStack) })
        val results = pattern.map { it.encompasses(other, thisResolver, otherResolver, typeStack) }
        if (results.any { it.isSuccess() }) return Result.Success()
        return pattern.zip(results).filter { it.first !is NullPattern }.map { it.second }.singleOrNull()
            ?: patternMismatch(this, other, thisResolver)
    }
}

/** A reference to a named pattern, "(Name)", looked up in [Resolver.newPatterns] when used. */
data class DeferredPattern(override val pattern: String) : Pattern {
    override val typeName get() = pattern.removeSurrounding("(", ")")

    fun resolvePattern(resolver: Resolver): Pattern =
        resolver.newPatterns[pattern] ?: resolver.newPatterns["($pattern)"] ?: builtIns[pattern]
            ?: throw ContractException("Type $pattern does not exist")

    override fun matches(sampleData: Value?, resolver: Resolver) = resolvePattern(resolver).matches(sampleData, resolver)
    override fun parse(value: String, resolver: Resolver) = resolvePattern(resolver).parse(value, resolver)
    override fun parseToType(valueString: String, resolver: Resolver) = resolvePattern(resolver).parseToType(valueString, resolver)

    override fun generate(resolver: Resolver): Value =
        resolver.withCyclePrevention(this) { resolvePattern(it).generate(it.expanding(pattern)) }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = try {
        resolver.withCyclePrevention(this) { resolvePattern(it).newBasedOn(it.expanding(pattern)).toList() }.asSequence()
    } catch (e: PatternCycleException) {
        sequenceOf(this)
    }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = try {
        resolver.withCyclePrevention(this) { resolvePattern(it).negativeBasedOn(row, it.expanding(pattern), config).toList() }.asSequence()
    } catch (e: PatternCycleException) {
        emptySequence()
    }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val pair = PairOfTypes(pattern, (otherPattern as? DeferredPattern)?.pattern ?: otherPattern.typeName)
        if (pair in typeStack) return Result.Success()
        return resolvePattern(thisResolver).encompasses(otherPattern, thisResolver, otherResolver, typeStack + pair)
    }

    companion object {
        private val builtIns: Map<String, Pattern> = mapOf(
            "(string)" to StringPattern(), "(number)" to NumberPattern(), "(integer)" to NumberPattern(isDoubleFormat = false),
            "(boolean)" to BooleanPattern(), "(null)" to NullPattern, "(anything)" to AnythingPattern,
        )

        internal fun isBuiltIn(name: String) = name in builtIns
    }
}

sealed class AdditionalProperties {
    data object FreeForm : AdditionalProperties()
    data object NoAdditionalProperties : AdditionalProperties()
    data class PatternConstrained(val pattern: Pattern) : AdditionalProperties()
}

/** An object pattern; keys are "name" (required) or "name?" (optional). */
data class JSONObjectPattern(
    override val pattern: Map<String, Pattern> = emptyMap(),
    val additionalProperties: AdditionalProperties = AdditionalProperties.NoAdditionalProperties,
) : Pattern {
    override val typeName get() = "json object"

    fun patternForKey(key: String): Pattern? = pattern[key] ?: pattern["$key?"] ?: pattern[withoutOptionality(key)]
        ?: (additionalProperties as? AdditionalProperties.PatternConstrained)?.pattern

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONObjectValue) return typeMismatch(typeName, sampleData, resolver)
        val actual = sampleData.jsonObject
        val keyResults = pattern.map { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val value = actual[name]
            when {
                value != null -> valuePattern.matches(value, resolver)
                isOptional(key) -> Result.Success()
                else -> mismatch(resolver.mismatchMessages.expectedKeyWasMissing("key", name))
            }.breadCrumb(name)
        }
        val extraResults = (actual.keys - pattern.keys.map(::withoutOptionality).toSet()).map { name ->
            when (val extra = additionalProperties) {
                AdditionalProperties.FreeForm -> Result.Success()
                is AdditionalProperties.PatternConstrained -> extra.pattern.matches(actual.getValue(name), resolver)
                AdditionalProperties.NoAdditionalProperties ->
                    if (resolver.findKeyErrorCheck.ignoreUnexpectedKeys) Result.Success()
                    else mismatch(resolver.mismatchMessages.unexpectedKey("key", name))
            }.breadCrumb(name)
        }
        return Result.fromResults(keyResults + extraResults)
    }

    /** Every key is generated; an optional key is left out when generating it would loop through a cycle. */
    override fun generate(resolver: Resolver): Value = JSONObjectValue(pattern.mapNotNull { (key, valuePattern) ->
        try {
            withoutOptionality(key) to valuePattern.generate(resolver)
        } catch (e: PatternCycleException) {
            if (isOptional(key)) null else throw e
        }
    }.toMap())

    override fun parse(value: String, resolver: Resolver): Value = parsedJSONObject(value)

    /** Two variants: every key present (optional keys made required), and only the required keys. */
    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        val variants = pattern.mapValues { it.value.newBasedOn(resolver).toList() }
        val everyKey = variants.entries.associate { (key, options) -> withoutOptionality(key) to options.first() }
        val requiredOnly = variants.filterKeys { !isOptional(it) }.mapValues { it.value.last() }
        return sequenceOf(copy(pattern = everyKey), copy(pattern = requiredOnly)).distinct()
    }

    /** Variants that are not objects, that lack a required key, or that carry an invalid value under one key. */
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> = sequence {
        yieldAll(typeNegatives(this@JSONObjectPattern, resolver, config))
        for ((key, valuePattern) in pattern) {
            if (!isOptional(key)) yield(HasValue(copy(pattern = pattern - key)))
            for (negative in valuePattern.negativeBasedOn(row, resolver, config)) {
                val invalid = negative.withDefault(null) { it } ?: continue
                yield(HasValue(copy(pattern = pattern.entries.associate { (k, v) -> if (k == key) withoutOptionality(k) to invalid else k to v })))
            }
        }
    }

    /** Every key this pattern requires must also be required by [otherPattern], with a compatible value pattern. */
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result {
        val other = resolvedHop(otherPattern, otherResolver)
        if (other is AnyPattern) return Result.fromResults(other.pattern.map { encompasses(it, thisResolver, otherResolver, typeStack) })
        if (other is ExactValuePattern) return matches(other.pattern, thisResolver)
        if (other !is JSONObjectPattern) return patternMismatch(this, other, thisResolver)
        return Result.fromResults(pattern.map { (key, valuePattern) ->
            val name = withoutOptionality(key)
            val otherKey = listOf(name, "$name?").firstOrNull { it in other.pattern }
            when {
                !isOptional(key) && (otherKey == null || isOptional(otherKey)) ->
                    mismatch(thisResolver.mismatchMessages.expectedKeyWasMissing("key", name), ruleViolation = "required key removed")
                otherKey == null -> Result.Success()
                else -> valuePattern.encompasses(other.pattern.getValue(otherKey), thisResolver, otherResolver, typeStack)
            }.breadCrumb(name)
        })
    }
}

data class ListPattern(override val pattern: Pattern) : Pattern {
    override val typeName get() = "list"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is JSONArrayValue) return typeMismatch(typeName, sampleData, resolver)
        return Result.fromResults(sampleData.list.mapIndexed { index, item -> pattern.matches(item, resolver).breadCrumb("[$index]") })
    }

    override fun generate(resolver: Resolver): Value = JSONArrayValue(
        try { (1..(1..3).random()).map { pattern.generate(resolver) } } catch (e: PatternCycleException) { emptyList() }
    )

    override fun parse(value: String, resolver: Resolver): Value =
        parsedJSON(value) as? JSONArrayValue ?: throw ContractException("Expected a JSON array, actual was \"$value\"")

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> = pattern.newBasedOn(resolver).map { ListPattern(it) }

    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration): Sequence<ReturnValue<Pattern>> =
        typeNegatives(this, resolver, config) +
            pattern.negativeBasedOn(row, resolver, config).mapNotNull { negative -> negative.withDefault(null) { it }?.let { HasValue(ListPattern(it)) } }

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result =
        when (val other = resolvedHop(otherPattern, otherResolver)) {
            is AnyPattern -> Result.fromResults(other.pattern.map { encompasses(it, thisResolver, otherResolver, typeStack) })
            is ExactValuePattern -> matches(other.pattern, thisResolver)
            is ListPattern -> pattern.encompasses(other.pattern, thisResolver, otherResolver, typeStack).breadCrumb("[]")
            else -> patternMismatch(this, other, thisResolver)
        }
}

/** Follows named references to the pattern they stand for. */
fun resolvedHop(pattern: Pattern, resolver: Resolver): Pattern {
    var current = pattern
    val seen = mutableSetOf<String>()
    while (current is DeferredPattern) {
        if (!seen.add(current.pattern)) throw ContractException("Type ${current.pattern} refers only to itself")
        current = current.resolvePattern(resolver)
    }
    return current
}

fun withoutOptionality(key: String): String = key.removeSuffix("?")

internal fun isOptional(key: String) = key.endsWith("?")

fun toJSONObjectPattern(map: Map<String, Pattern>): JSONObjectPattern = JSONObjectPattern(map)

@JvmName("toJSONObjectPatternExtension")
fun Map<String, Pattern>.toJSONObjectPattern(): JSONObjectPattern = toJSONObjectPattern(this)
