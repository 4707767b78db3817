package io.ralraro.async.contract

/** Name of the examples directory */
const val EXAMPLES_DIR = "_examples"
