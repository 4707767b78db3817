/*
 * Selects which schema registry flavour to use: Confluent or the default one.
 */
package io.ralraro.async.constants

enum class SchemaRegistryKind {
    CONFLUENT, DEFAULT
}
