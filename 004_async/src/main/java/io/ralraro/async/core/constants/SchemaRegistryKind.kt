package io.ralraro.async.core.constants

import io.ralraro.core.pattern.ContractException

enum class SchemaRegistryKind {
    CONFLUENT, DEFAULT;

    companion object {
        /**
         * The value must exactly match an enum name, case included. Any other value throws
         * ContractException.
         */
        fun fromEnvOrProperty() = read("SCHEMA_REGISTRY_KIND").let {
            SchemaRegistryKind.entries.firstOrNull { item -> item.name == it }
                ?: throw ContractException("Please specify the SCHEMA_REGISTRY_KIND value through system property or environment variable. It should be one of these values: ${SchemaRegistryKind.entries.joinToString(", ")}")
        }
    }
}
