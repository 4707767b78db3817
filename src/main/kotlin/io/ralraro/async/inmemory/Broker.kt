/*
 * Lifecycle contract: start with optional properties, then stop.
 */
package io.ralraro.async.inmemory

import java.util.Properties

interface Broker {
  fun start(properties: Properties = Properties())
  fun stop()
}
