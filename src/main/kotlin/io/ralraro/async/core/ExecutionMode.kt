package io.ralraro.async.core

/** The core layer uses the modes of io.ralraro.async, so a mode passes between the two as it is. */
typealias ExecutionMode = io.ralraro.async.ExecutionMode
