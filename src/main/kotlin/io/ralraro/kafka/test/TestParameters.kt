package io.ralraro.kafka.test

/**
 * Every combination of the parameter values, e.g. {a: [1, 2], b: [x]} gives [{a: 1, b: x}, {a: 2, b: x}].
 * No parameters give an empty list.
 */
fun transformParametersMapToList(parameters: Map<String, List<String>>): List<Map<String, String>> =
    if (parameters.isEmpty()) emptyList()
    else parameters.entries.fold(listOf(emptyMap())) { combinations, (name, values) ->
        combinations.flatMap { combination -> values.map { combination + (name to it) } }
    }
