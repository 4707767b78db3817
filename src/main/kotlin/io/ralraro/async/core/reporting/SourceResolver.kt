/*
 * Returns the first configured source whose stub entries mention the given path, by substring on
 * string entries or on any spec of object entries, and falls back to a default Source when none
 * match.
 */
package io.ralraro.async.core.reporting

import io.ralraro.core.Source
import io.ralraro.core.RalraroConfig
import io.ralraro.core.config.v3.Consumes

fun findSourceConsuming(path: String, config: RalraroConfig): Source {
    return RalraroConfig.getSources(config).firstOrNull { source ->
        source.stub.orEmpty().any {
            when (it) {
                is Consumes.StringValue -> it.value.contains(path)
                is Consumes.ObjectValue -> it.specs.any { spec -> spec.contains(path) }
            }
        }
    } ?: Source()
}
