package io.ralraro.async.core

/** The core layer's modes are 002's, so a mode passes between the two sets as it is. */
typealias ExecutionMode = io.ralraro.async.ExecutionMode
