/*
 * Carries two separate property sets, one for consumers and one for producers, each empty by
 * default.
 */
package io.ralraro.async.config

import java.util.Properties

data class AsyncExternalConfig(
    val consumerProperties: Properties = Properties(),

    val producerProperties: Properties = Properties(),
)
