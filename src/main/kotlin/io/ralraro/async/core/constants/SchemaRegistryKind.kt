/*
 * Picks the schema registry kind from the SCHEMA_REGISTRY_KIND setting and turns a missing or
 * unknown value into a ContractException that lists every allowed name.
 */
package io.ralraro.async.core.constants

import io.ralraro.core.pattern.ContractException

enum class SchemaRegistryKind {
    CONFLUENT, DEFAULT;

    companion object {
        fun fromEnvOrProperty(): SchemaRegistryKind {
            return try {
                // valueOf needs an exact, case-sensitive match, so "confluent" or an unset setting
                // (read gives "") lands in the catch.
                valueOf(read(SCHEMA_REGISTRY_KIND))
            } catch (e: IllegalArgumentException) {
                throw ContractException("Please specify the SCHEMA_REGISTRY_KIND value through system property or environment variable. It should be one of these values: ${entries.joinToString(", ")}")
            }
        }
    }
}
