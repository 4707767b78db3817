/*
 * Carries the schema registry kind, URL and credentials, and chooses which config loader supplies
 * them based on the execution mode.
 */
package io.ralraro.async.config2

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.async.ExecutionMode
import io.ralraro.async.constants.SchemaRegistryKind
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.core.RalraroConfig

/**
 * kind has no default and must be supplied, while url, username and password fall back to null.
 */
data class SchemaRegistryProps(
    @JsonProperty("kind") val kind: SchemaRegistryKind,
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("username") val username: String? = null,
    @JsonProperty("password") val password: String? = null,
) {
    companion object {
        fun load(config: RalraroConfig, spec: AsyncSpec, mode: ExecutionMode): SchemaRegistryProps? {
            // TEST mode reads the test config for the spec file, and every other mode reads the
            // mock config built from the same spec file.
            return if (mode == ExecutionMode.TEST) {
                AsyncTestConfig.load(config, spec.specFile).schemaRegistry
            } else {
                AsyncMockConfig.MockConfigFactory.loadFromSpec(config, spec.specFile).schemaRegistryProps
            }
        }
    }
}
