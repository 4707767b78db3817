// Stand-in for the maker's io.ralraro.core.value library: typed values with JSON (Jackson) and XML text forms.
package io.ralraro.core.value

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.AnythingPattern
import io.ralraro.core.pattern.BooleanPattern
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.DeferredPattern
import io.ralraro.core.pattern.ExactValuePattern
import io.ralraro.core.pattern.JSONObjectPattern
import io.ralraro.core.pattern.ListPattern
import io.ralraro.core.pattern.NullPattern
import io.ralraro.core.pattern.NumberPattern
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.StringPattern
import java.io.StringReader
import java.math.BigDecimal
import java.math.BigInteger
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.xml.sax.InputSource

interface Value {
    val httpContentType: String get() = "text/plain"
    fun toStringLiteral(): String
    fun displayableValue(): String = toStringLiteral()
    fun displayableType(): String
    fun type(): Pattern
    /** A pattern matching exactly this value; "(string)"-style type placeholders match any value of that type. */
    fun exactMatchElseType(): Pattern = ExactValuePattern(this)
    fun listOf(valueList: List<Value>): Value = JSONArrayValue(valueList)
    fun specificity(): Int = 1
    /** The plain Kotlin form: String, Number, Boolean, null, Map for an object, List for an array. */
    fun toNativeValue(): Any? = when (this) {
        is StringValue -> string
        is NumberValue -> number
        is BooleanValue -> booleanValue
        is NullValue -> null
        is JSONObjectValue -> jsonObject.mapValues { it.value.toNativeValue() }
        is JSONArrayValue -> list.map { it.toNativeValue() }
        else -> toStringLiteral()
    }
    fun typeDeclarationWithKey(key: String, types: Map<String, Pattern>, exampleDeclarations: ExampleDeclarations): Pair<TypeDeclaration, ExampleDeclarations> =
        TypeDeclaration("(${displayableType()})", types) to exampleDeclarations.plus(key, toStringLiteral())
    fun typeDeclarationWithoutKey(exampleKey: String, types: Map<String, Pattern>, exampleDeclarations: ExampleDeclarations): Pair<TypeDeclaration, ExampleDeclarations> =
        typeDeclarationWithKey(exampleKey, types, exampleDeclarations)
}

data class TypeDeclaration(val typeValue: String, val types: Map<String, Pattern> = emptyMap())

data class StringValue(val string: String = "") : Value {
    override fun toStringLiteral() = string
    override fun displayableType() = "string"
    override fun type(): Pattern = StringPattern()
    override fun exactMatchElseType(): Pattern =
        if (DeferredPattern.isBuiltIn(string)) DeferredPattern(string) else ExactValuePattern(this)
    override fun toString() = string
}

data class NumberValue(val number: Number) : Value {
    override fun toStringLiteral(): String = if (number is BigDecimal) number.toPlainString() else number.toString()
    override fun displayableType() = "number"
    override fun type(): Pattern = NumberPattern()
    override fun equals(other: Any?) = other is NumberValue && number.toBigDecimal().compareTo(other.number.toBigDecimal()) == 0
    override fun hashCode() = number.toBigDecimal().stripTrailingZeros().hashCode()
    override fun toString() = toStringLiteral()
}

data class BooleanValue(val booleanValue: Boolean) : Value {
    override fun toStringLiteral() = booleanValue.toString()
    override fun displayableType() = "boolean"
    override fun type(): Pattern = BooleanPattern()
    override fun toString() = toStringLiteral()
}

/** A JSON null, or no value at all; its literal is empty text. */
object NullValue : Value {
    override fun toStringLiteral() = ""
    override fun displayableValue() = "null"
    override fun displayableType() = "null"
    override fun type(): Pattern = NullPattern
    override fun toString() = "null"
}

data class JSONObjectValue(val jsonObject: Map<String, Value> = emptyMap()) : Value {
    override val httpContentType get() = "application/json"
    override fun toStringLiteral(): String = renderJson(this)
    override fun displayableType() = "json object"
    override fun type(): Pattern = JSONObjectPattern(jsonObject.mapValues { it.value.type() })
    override fun exactMatchElseType(): Pattern = JSONObjectPattern(jsonObject.mapValues { it.value.exactMatchElseType() })
    override fun toString() = toStringLiteral()

    /** The value at a dotted path such as "order.items[0].id", or null when any step is missing. */
    fun findFirstChildByPath(path: String): Value? =
        path.removePrefix("$").removePrefix(".").split('.').filter { it.isNotEmpty() }.fold(this as Value?) { current, segment ->
            val name = segment.substringBefore('[')
            val start = if (name.isEmpty()) current else (current as? JSONObjectValue)?.jsonObject?.get(name)
            Regex("\\[(\\d+)]").findAll(segment).fold(start) { item, index ->
                (item as? JSONArrayValue)?.list?.getOrNull(index.groupValues[1].toInt())
            }
        }
}

data class JSONArrayValue(val list: List<Value> = emptyList()) : Value {
    override val httpContentType get() = "application/json"
    override fun toStringLiteral(): String = renderJson(this)
    override fun displayableType() = "json array"
    override fun type(): Pattern = ListPattern(list.firstOrNull()?.type() ?: AnythingPattern)
    override fun toString() = toStringLiteral()
}

data class BinaryValue(val byteArray: ByteArray = ByteArray(0)) : Value {
    override val httpContentType get() = "application/octet-stream"
    override fun toStringLiteral() = String(byteArray, Charsets.UTF_8)
    override fun displayableType() = "binary"
    override fun type(): Pattern = AnythingPattern
    override fun equals(other: Any?) = other is BinaryValue && byteArray.contentEquals(other.byteArray)
    override fun hashCode() = byteArray.contentHashCode()
    override fun toString() = toStringLiteral()
}

/** Well-formed XML text. */
data class XMLValue(val xml: String) : Value {
    override val httpContentType get() = "text/xml"
    override fun toStringLiteral() = xml
    override fun displayableType() = "xml"
    override fun type(): Pattern = AnythingPattern
    override fun toString() = xml

    /** True when [text] parses as XML with the same elements, attributes and text; whitespace between elements aside. */
    fun sameXml(text: String): Boolean = runCatching { parseXml(xml).isEqualNode(parseXml(text)) }.getOrDefault(false)
}

val emptyString = StringValue("")

fun toXMLNode(xmlData: String): Value {
    try {
        parseXml(xmlData)
    } catch (e: Exception) {
        throw ContractException("Invalid XML: ${e.message}", exceptionCause = e)
    }
    return XMLValue(xmlData.trim())
}

/** The document of [xmlData], normalized and without whitespace-only text nodes. */
private fun parseXml(xmlData: String): Document {
    val factory = DocumentBuilderFactory.newInstance().apply {
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val document = factory.newDocumentBuilder().apply { setErrorHandler(null) }.parse(InputSource(StringReader(xmlData)))
    fun strip(node: Node) {
        node.childNodes.let { children -> (children.length - 1 downTo 0).map(children::item) }.forEach { child ->
            if (child.nodeType == Node.TEXT_NODE && child.nodeValue.isBlank()) node.removeChild(child) else strip(child)
        }
    }
    return document.apply { strip(this); normalizeDocument() }
}

@JvmName("toXMLNodeExtension")
fun String.toXMLNode(): Value = toXMLNode(this)

fun Number.toBigDecimal(): BigDecimal = when (this) {
    is BigDecimal -> this
    is BigInteger -> BigDecimal(this)
    is Int, is Long, is Short, is Byte -> BigDecimal.valueOf(this.toLong())
    else -> BigDecimal(this.toString())
}

/** Number from plain numeric text (Int, Long, BigInteger or Double), or null. */
internal fun numberFrom(text: String): Number? {
    val trimmed = text.trim()
    if (!Regex("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matches(trimmed)) return null
    if (Regex("-?\\d+").matches(trimmed)) return trimmed.toIntOrNull() ?: trimmed.toLongOrNull() ?: BigInteger(trimmed)
    return trimmed.toDouble()
}

private val mapper = ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)

internal fun readJson(text: String): Value = try {
    val node: JsonNode? = mapper.readTree(text)
    if (node == null || node.isMissingNode) throw ContractException("Expected JSON, got empty text")
    node.toValue()
} catch (e: JacksonException) {
    throw ContractException("Invalid JSON: ${e.originalMessage}", exceptionCause = e)
}

private fun JsonNode.toValue(): Value = when {
    isObject -> JSONObjectValue(properties().associate { (k, v) -> k to v.toValue() })
    isArray -> JSONArrayValue(map { it.toValue() })
    isNumber -> NumberValue(numberValue())
    isBoolean -> BooleanValue(booleanValue())
    isNull -> NullValue
    else -> StringValue(asText())
}

private fun Value.toJsonNode(): JsonNode = with(JsonNodeFactory.instance) {
    when (val value = this@toJsonNode) {
        is JSONObjectValue -> objectNode().also { node -> value.jsonObject.forEach { (k, v) -> node.set<JsonNode>(k, v.toJsonNode()) } }
        is JSONArrayValue -> arrayNode().also { node -> value.list.forEach { node.add(it.toJsonNode()) } }
        is NumberValue -> when (val n = value.number) {
            is Int, is Long, is Short, is Byte -> numberNode(n.toLong())
            is Double, is Float -> numberNode(n.toDouble())
            else -> numberNode(n.toBigDecimal())
        }
        is BooleanValue -> booleanNode(value.booleanValue)
        is NullValue -> nullNode()
        else -> textNode(value.toStringLiteral())
    }
}

private fun renderJson(value: Value): String = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value.toJsonNode())
