package io.ralraro.async.impl.schema.avro.converters

import org.apache.avro.Schema

/**
 * Converts one value between JSON and Avro, driven by the Avro schema of that value.
 */
interface AvroValueConverter<I, O> {
    fun convert(value: I?, schema: Schema): O

    companion object {
        fun <I, O> convert(schema: Schema, converter: AvroValueConverter<I, O>, value: I?): O =
            converter.convert(value, schema)
    }
}
