// Stand-in for the maker's io.ralraro.core.utilities library: JSON text to value maps and lists.
package io.ralraro.core.utilities

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONArrayValue
import io.ralraro.core.value.Value

fun jsonStringToValueMap(json: String): Map<String, Value> = parsedJSONObject(json).jsonObject

fun jsonStringToValueArray(json: String): List<Value> =
    (parsedJSON(json) as? JSONArrayValue)?.list ?: throw ContractException("Expected a JSON array, actual was \"$json\"")
