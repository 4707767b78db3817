// Stand-in for the maker's io.ralraro.core.pattern library: scalar patterns (null, anything, string, number, boolean, exact, enum).
package io.ralraro.core.pattern

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.config.NegativePatternConfiguration
import io.ralraro.core.value.BinaryValue
import io.ralraro.core.value.BooleanValue
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.NullValue
import io.ralraro.core.value.NumberValue
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.Value
import io.ralraro.core.value.XMLValue
import io.ralraro.core.value.numberFrom
import io.ralraro.core.value.toBigDecimal
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.random.Random

/** Matches a null, absent or empty value. */
object NullPattern : Pattern {
    override val pattern: Any = "(null)"
    override val typeName = "null"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = when {
        sampleData == null || sampleData is NullValue -> Result.Success()
        sampleData is StringValue && sampleData.string.isEmpty() -> Result.Success()
        sampleData is BinaryValue && sampleData.byteArray.isEmpty() -> Result.Success()
        else -> typeMismatch(typeName, sampleData, resolver)
    }
    override fun generate(resolver: Resolver): Value = NullValue
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isBlank() || value.trim() == "null") NullValue else throw ContractException("Expected null, actual was \"$value\"")
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { it is NullPattern }
    override fun toString() = "NullPattern"
}

object AnythingPattern : Pattern {
    override val pattern: Any = "(anything)"
    override val typeName = "anything"
    override fun matches(sampleData: Value?, resolver: Resolver): Result = Result.Success()
    override fun generate(resolver: Resolver): Value = StringValue(randomString((5..10).random()))
    override fun parse(value: String, resolver: Resolver): Value = parsedValue(value)
    override fun parseToType(valueString: String, resolver: Resolver): Pattern = ExactValuePattern(parse(valueString, resolver))
    override fun negativeBasedOn(row: Row, resolver: Resolver, config: NegativePatternConfiguration) = emptySequence<ReturnValue<Pattern>>()
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>): Result = Result.Success()
    override fun toString() = "AnythingPattern"
}

object EmptyStringPattern : Pattern {
    override val pattern: Any = "(empty)"
    override val typeName = "empty string"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is StringValue && sampleData.string.isEmpty()) Result.Success() else valueMismatch("\"\"", sampleData, resolver)
    override fun generate(resolver: Resolver): Value = StringValue("")
    override fun parse(value: String, resolver: Resolver): Value =
        if (value.isEmpty()) StringValue("") else throw ContractException("Expected empty text, actual was \"$value\"")
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { it is EmptyStringPattern }
    override fun toString() = "EmptyStringPattern"
}

class BooleanPattern : Pattern {
    override val pattern: Any get() = "(boolean)"
    override val typeName get() = "boolean"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData is BooleanValue) Result.Success() else typeMismatch(typeName, sampleData, resolver)
    override fun generate(resolver: Resolver): Value = BooleanValue(Random.nextBoolean())
    override fun parse(value: String, resolver: Resolver): Value = when (value.trim().lowercase()) {
        "true" -> BooleanValue(true)
        "false" -> BooleanValue(false)
        else -> throw ContractException("Expected boolean, actual was \"$value\"")
    }
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { it is BooleanPattern }
    override fun equals(other: Any?) = other is BooleanPattern
    override fun hashCode() = typeName.hashCode()
    override fun toString() = "BooleanPattern"
}

data class NumberPattern(
    val minimum: BigDecimal? = null,
    val exclusiveMinimum: Boolean = false,
    val maximum: BigDecimal? = null,
    val exclusiveMaximum: Boolean = false,
    val isDoubleFormat: Boolean = true,
) : Pattern {
    override val pattern: Any get() = "(number)"
    override val typeName get() = if (isDoubleFormat) "number" else "integer"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is NumberValue) return typeMismatch(typeName, sampleData, resolver)
        val number = sampleData.number.toBigDecimal()
        if (!isDoubleFormat && number.stripTrailingZeros().scale() > 0) return valueMismatch("an integer", sampleData, resolver)
        minimum?.let { min ->
            if (number < min || (exclusiveMinimum && number.compareTo(min) == 0))
                return valueMismatch("number ${if (exclusiveMinimum) ">" else ">="} ${min.toPlainString()}", sampleData, resolver)
        }
        maximum?.let { max ->
            if (number > max || (exclusiveMaximum && number.compareTo(max) == 0))
                return valueMismatch("number ${if (exclusiveMaximum) "<" else "<="} ${max.toPlainString()}", sampleData, resolver)
        }
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        val low = minimum?.let { if (exclusiveMinimum) it.setScale(0, RoundingMode.FLOOR) + BigDecimal.ONE else it.setScale(0, RoundingMode.CEILING) }
        val high = maximum?.let { if (exclusiveMaximum) it.setScale(0, RoundingMode.CEILING) - BigDecimal.ONE else it.setScale(0, RoundingMode.FLOOR) }
        val from = low ?: minOf(BigDecimal.ONE, high ?: BigDecimal.ONE)
        val to = minOf(high ?: (from + BigDecimal(999)), from + BigDecimal(999))
        if (from <= to) {
            val picked = from + BigDecimal(Random.nextLong(0, (to - from).toLong() + 1))
            return NumberValue(picked.toBigInteger().let { it.toInt().takeIf { i -> i.toBigInteger() == it } ?: it.toLong() })
        }
        if (isDoubleFormat && minimum != null && maximum != null)
            return NumberValue(((minimum + maximum).divide(BigDecimal(2))).toDouble())
        throw ContractException("No ${typeName} lies within the bounds of $this")
    }

    override fun parse(value: String, resolver: Resolver): Value =
        numberFrom(value)?.let { NumberValue(it) } ?: throw ContractException("Expected number, actual was \"$value\"")

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { it is NumberPattern && (isDoubleFormat || !it.isDoubleFormat) }
}

data class StringPattern(val minLength: Int? = null, val maxLength: Int? = null, val regex: String? = null) : Pattern {
    override val pattern: Any get() = "(string)"
    override val typeName get() = "string"

    override fun matches(sampleData: Value?, resolver: Resolver): Result {
        if (sampleData !is StringValue) return typeMismatch(typeName, sampleData, resolver)
        val length = sampleData.string.length
        if (minLength != null && length < minLength) return valueMismatch("string with minimum length $minLength", sampleData, resolver)
        if (maxLength != null && length > maxLength) return valueMismatch("string with maximum length $maxLength", sampleData, resolver)
        if (regex != null && !Regex(regex).matches(sampleData.string)) return valueMismatch("string matching regex $regex", sampleData, resolver)
        return Result.Success()
    }

    override fun generate(resolver: Resolver): Value {
        val lengths = (minLength ?: 0)..maxOf(minLength ?: 0, maxLength ?: Int.MAX_VALUE)
        val regex = regex ?: return StringValue(randomString((5..10).random().coerceIn(lengths)))
        repeat(50) {
            val sample = runCatching { RegexSample(regex).generate() }.getOrNull()
            if (sample != null && sample.length in lengths && Regex(regex).matches(sample)) return StringValue(sample)
        }
        throw ContractException("Could not generate a string matching regex $regex")
    }

    override fun parse(value: String, resolver: Resolver): Value = StringValue(value)

    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { it is StringPattern || it is EmptyStringPattern }
}

data class ExactValuePattern(override val pattern: Value) : Pattern {
    override val typeName get() = pattern.displayableType()
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData != null && sameValue(pattern, sampleData)) Result.Success() else valueMismatch(pattern.displayableValue(), sampleData, resolver)
    override fun generate(resolver: Resolver): Value = pattern
    override fun parse(value: String, resolver: Resolver): Value = if (pattern is StringValue) StringValue(value) else parsedValue(value)
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { false }
}

data class EnumPattern(val values: List<Value>) : Pattern {
    override val pattern: Any get() = values
    override val typeName get() = "enum"
    override fun matches(sampleData: Value?, resolver: Resolver): Result =
        if (sampleData != null && values.any { sameValue(it, sampleData) }) Result.Success()
        else valueMismatch("one of ${values.joinToString(", ") { it.displayableValue() }}", sampleData, resolver)
    override fun generate(resolver: Resolver): Value = values.random()
    override fun parse(value: String, resolver: Resolver): Value =
        values.firstOrNull { it.toStringLiteral() == value.trim() } ?: throw ContractException("Expected one of ${values.joinToString(", ")}, actual was \"$value\"")
    override fun encompasses(otherPattern: Pattern, thisResolver: Resolver, otherResolver: Resolver, typeStack: Set<PairOfTypes>) =
        scalarEncompasses(this, otherPattern, thisResolver, otherResolver, typeStack) { false }
}

/** Equal values, where scalars with the same text also count as equal (a header "5" and the number 5). */
internal fun sameValue(expected: Value, actual: Value): Boolean = when {
    expected is JSONObjectValue && actual is JSONObjectValue -> expected.jsonObject.keys == actual.jsonObject.keys &&
        expected.jsonObject.all { (key, value) -> sameValue(value, actual.jsonObject.getValue(key)) }
    expected is JSONArrayValue && actual is JSONArrayValue -> expected.list.size == actual.list.size &&
        expected.list.zip(actual.list).all { (e, a) -> sameValue(e, a) }
    expected is XMLValue && actual is StringValue -> expected.sameXml(actual.string)
    else -> expected == actual || (expected.isScalar() && actual.isScalar() &&
        (expected is StringValue || actual is StringValue) && expected.toStringLiteral() == actual.toStringLiteral())
}

private fun Value.isScalar() = this is StringValue || this is NumberValue || this is BooleanValue

private const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"

internal fun randomString(length: Int): String = (1..length).map { ALPHANUMERIC.random() }.joinToString("")

/** Generates a sample for a common regex: literals, classes, '.', \d \w \s, groups, '|' and quantifiers. */
private class RegexSample(private val regex: String) {
    private var i = 0

    fun generate(): String = alternation().also { check(i >= regex.length) }()

    private fun alternation(): () -> String {
        val options = mutableListOf(sequence())
        while (i < regex.length && regex[i] == '|') { i++; options += sequence() }
        return { options.random()() }
    }

    private fun sequence(): () -> String {
        val parts = mutableListOf<() -> String>()
        while (i < regex.length && regex[i] != '|' && regex[i] != ')') parts += quantified(atom())
        return { parts.joinToString("") { it() } }
    }

    private fun quantified(atom: () -> String): () -> String {
        if (i >= regex.length) return atom
        val (min, max) = when (regex[i]) {
            '*' -> 0 to 3
            '+' -> 1 to 4
            '?' -> 0 to 1
            '{' -> regex.substring(i + 1, regex.indexOf('}', i)).split(',').let { bounds ->
                val low = bounds[0].trim().toInt()
                low to if (bounds.size == 1) low else bounds[1].trim().toIntOrNull() ?: (low + 3)
            }
            else -> return atom
        }
        i = if (regex[i] == '{') regex.indexOf('}', i) + 1 else i + 1
        if (i < regex.length && (regex[i] == '?' || regex[i] == '+')) i++
        return { (0 until (min..max).random()).joinToString("") { atom() } }
    }

    private fun atom(): () -> String = when (val c = regex[i++]) {
        '(' -> {
            if (regex.startsWith("?:", i)) i += 2
            alternation().also { check(regex[i++] == ')') }
        }
        '[' -> characterClass()
        '.' -> pick(ALPHANUMERIC)
        '^', '$' -> { { "" } }
        '\\' -> regex[i++].let { e -> escaped(e)?.let { pick(it) } ?: { e.toString() } }
        else -> { { c.toString() } }
    }

    private fun escaped(c: Char): String? = when (c) {
        'd' -> "0123456789"
        'w' -> ALPHANUMERIC + "_"
        's' -> " "
        else -> null
    }

    private fun characterClass(): () -> String {
        val negated = regex[i] == '^'
        if (negated) i++
        val chars = StringBuilder()
        do {
            var c = regex[i++]
            if (c == '\\') {
                val e = regex[i++]
                val set = escaped(e)
                if (set != null) { chars.append(set); continue }
                c = e
            }
            if (regex[i] == '-' && regex[i + 1] != ']') {
                i++
                var end = regex[i++]
                if (end == '\\') end = regex[i++]
                (c..end).forEach { chars.append(it) }
            } else chars.append(c)
        } while (regex[i] != ']')
        i++
        return pick(if (negated) ALPHANUMERIC.filter { it !in chars } else chars.toString())
    }

    private fun pick(pool: String): () -> String = { pool.random().toString() }
}
