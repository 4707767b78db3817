/*
 * Wraps an Avro GenericRecord so that it can be passed around wherever the core Value type is
 * expected. The record is held privately and exposed only through a read-only property. The string
 * literal form is produced by the record's own toString.
 */
package io.ralraro.async.avro2

import io.ralraro.core.ExampleDeclarations
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.value.StringValue
import io.ralraro.core.value.TypeDeclaration
import io.ralraro.core.value.Value
import org.apache.avro.generic.GenericRecord

class AvroValue(private val value: GenericRecord): Value {
    /**
     * Returns the wrapped record instance itself, not a copy, so changes made through it are
     * visible to this value.
     */
    val record get() = value

    override fun displayableType(): String = TODO("Not yet implemented")

    override fun displayableValue(): String = TODO("Not yet implemented")

    /**
     * Delegates to GenericRecord.toString, so the literal reflects the record's current field
     * contents.
     */
    override fun toStringLiteral(): String = record.toString()

    override fun type(): Pattern = TODO("Not yet implemented")

    override fun exactMatchElseType(): Pattern = TODO("Not yet implemented")

    override val httpContentType: String get() = TODO("Not yet implemented")

    override fun listOf(valueList: List<Value>): Value = TODO("Not yet implemented")

    override fun specificity(): Int = TODO("Not yet implemented")

    override fun typeDeclarationWithKey(
        key: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> = TODO("Not yet implemented")

    override fun typeDeclarationWithoutKey(
        exampleKey: String,
        types: Map<String, Pattern>,
        exampleDeclarations: ExampleDeclarations
    ): Pair<TypeDeclaration, ExampleDeclarations> = TODO("Not yet implemented")
}
