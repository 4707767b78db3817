/*
 * One specification's entry in a mock usage report: where the spec came from (type, optional
 * repository and branch), the service type, and the channels used under it.
 */
package io.ralraro.async.core.report.model

import com.fasterxml.jackson.annotation.JsonProperty

data class MockUsageMetadata(
    @JsonProperty("type")
    val type: String,
    @JsonProperty("repository")
    val repository: String? = null,
    @JsonProperty("branch")
    val branch: String? = null,
    @JsonProperty("specification")
    val specification: String,
    @JsonProperty("serviceType")
    val serviceType: String,
    @JsonProperty("channels")
    val channels: List<MockUsageChannel>,
)
