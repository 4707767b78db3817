/*
 * Wraps the shared AnythingPattern so Avro-typed messages can be described without their schema,
 * and only in VALIDATE mode. The constructor rejects any other execution mode. Matching one value
 * always fails, with the failure marked partial. Every other operation, including matching a list
 * of values, is passed straight to AnythingPattern. Only the two name properties report
 * "anything-avro" instead of the delegate's own names.
 */
package io.ralraro.async.message

import io.ralraro.async.ExecutionMode
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.Substitution
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.ConsumeResult
import io.ralraro.core.pattern.PairOfTypes
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.ReturnValue
import io.ralraro.core.pattern.Row
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.Value

/**
 * Holds no state besides the execution mode, which can only ever be VALIDATE once construction
 * succeeds.
 */
class AnythingAvroPattern(val executionMode: ExecutionMode) : Pattern {
    init {
        // require throws IllegalArgumentException for any other mode, so no instance exists
        // outside validation.
        require(executionMode == ExecutionMode.VALIDATE) { "AnythingAvroPattern should only be used in ${ExecutionMode.VALIDATE} execution mode." }
    }

    /**
     * The bare type name, without the parentheses that the pattern property adds.
     */
    override val typeName: String
        get() = "anything-avro"

    /**
     * Every single value is rejected, whatever its content and resolver, because the Avro schema
     * cannot be reached during validation. The Failure is flagged partial rather than left as an
     * ordinary failure.
     */
    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        return Result.Failure("Skipping this examples during validation as the Avro scheme is not accessible during validation.", isPartial = true)
    }

    /**
     * Generation, comparison and parsing below all behave exactly as for an untyped anything
     * pattern, since each call goes unchanged to the delegate.
     */
    override fun patternSet(resolver: Resolver): List<Pattern> {
        return anythingPattern.patternSet(resolver)
    }

    override fun encompasses(
        otherPattern: Pattern,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return anythingPattern.encompasses(otherPattern, thisResolver, otherResolver, typeStack)
    }

    override fun generate(resolver: Resolver): Value {
        return anythingPattern.generate(resolver)
    }

    override fun newBasedOn(
        row: Row,
        resolver: Resolver
    ): Sequence<ReturnValue<Pattern>> {
        return anythingPattern.newBasedOn(row, resolver)
    }

    override fun newBasedOn(resolver: Resolver): Sequence<Pattern> {
        return anythingPattern.newBasedOn(resolver)
    }

    override fun generateWithAll(resolver: Resolver): Value {
        return anythingPattern.generateWithAll(resolver)
    }

    override fun negativeBasedOn(
        row: Row,
        resolver: Resolver,
        config: NegativePatternConfiguration
    ): Sequence<ReturnValue<Pattern>> {
        return anythingPattern.negativeBasedOn(row, resolver, config)
    }

    override fun parse(value: String, resolver: Resolver): Value {
        return anythingPattern.parse(value, resolver)
    }

    override fun resolveSubstitutions(
        substitution: Substitution,
        value: Value,
        resolver: Resolver,
        key: String?
    ): ReturnValue<Value> {
        return anythingPattern.resolveSubstitutions(substitution, value, resolver, key)
    }

    override fun parseToType(valueString: String, resolver: Resolver): Pattern {
        return anythingPattern.parseToType(valueString, resolver)
    }

    override fun encompasses(
        others: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        lengthError: String,
        typeStack: Set<PairOfTypes>
    ): ConsumeResult<Pattern, Pattern> {
        return anythingPattern.encompasses(others, thisResolver, otherResolver, lengthError, typeStack)
    }

    override fun fitsWithin(
        otherPatterns: List<Pattern>,
        thisResolver: Resolver,
        otherResolver: Resolver,
        typeStack: Set<PairOfTypes>
    ): Result {
        return anythingPattern.fitsWithin(otherPatterns, thisResolver, otherResolver, typeStack)
    }

    /**
     * Unlike the single-value matches, this overload delegates, so values consumed from a list are
     * judged by AnythingPattern and not failed outright.
     */
    override fun matches(sampleData: List<Value>, resolver: Resolver): ConsumeResult<Value, Value> {
        return anythingPattern.matches(sampleData, resolver)
    }

    override fun getTemplateTypes(key: String, value: Value, resolver: Resolver): ReturnValue<Map<String, Pattern>> {
        return anythingPattern.getTemplateTypes(key, value, resolver)
    }

    override fun listOf(valueList: List<Value>, resolver: Resolver): Value {
        return anythingPattern.listOf(valueList, resolver)
    }

    override fun fillInTheBlanks(
        value: Value,
        resolver: Resolver,
        removeExtraKeys: Boolean
    ): ReturnValue<Value> {
        return anythingPattern.fillInTheBlanks(value, resolver, removeExtraKeys)
    }

    override fun addTypeAliasesToConcretePattern(
        concretePattern: Pattern,
        resolver: Resolver,
        typeAlias: String?
    ): Pattern {
        return anythingPattern.addTypeAliasesToConcretePattern(concretePattern, resolver, typeAlias)
    }

    override fun toNullable(defaultValue: String?): Pattern {
        return anythingPattern.toNullable(defaultValue)
    }

    override fun eliminateOptionalKey(value: Value, resolver: Resolver): Value {
        return anythingPattern.eliminateOptionalKey(value, resolver)
    }

    override fun fixValue(value: Value, resolver: Resolver): Value {
        return anythingPattern.fixValue(value, resolver)
    }

    override fun patternFrom(
        value: Value,
        resolver: Resolver,
        parseValueToType: (Value) -> Pattern
    ): Pattern {
        return anythingPattern.patternFrom(value, resolver, parseValueToType)
    }

    /**
     * Reports "(anything-avro)" instead of the delegate's own pattern value, so this type stays
     * recognisable by its own name.
     */
    override val pattern: Any
        get() = "(anything-avro)"

    /**
     * The alias is never stored here and always comes from the delegate.
     */
    override val typeAlias: String?
        get() = anythingPattern.typeAlias

    /**
     * The AnythingPattern singleton receives every delegated call. Kotlin initialises properties
     * in declaration order, so this runs after the init block, which therefore must not use it.
     */
    private val anythingPattern = AnythingPattern
}
