/*
 * Keeps variables across a workflow's messages: extractDataFrom saves values found at a topic's
 * configured JSON paths into a name-keyed map, and updateWithDataFromStore writes stored values
 * into later messages at configured paths. Replacement sees only values saved earlier on the same
 * Store. The updateValue extensions rebuild nested JSON objects without mutating them and report
 * success or failure.
 */
package io.ralraro.kafka.test

import io.ralraro.core.log.logger
import io.ralraro.core.pattern.parsedJSON
import io.ralraro.core.pattern.parsedJSONObject
import io.ralraro.core.value.JSONObjectValue
import io.ralraro.core.value.Value
import io.ralraro.kafka.test.config.Workflow

class Store(private val workflow: Workflow) {
    private val variables: MutableMap<String, Value> = mutableMapOf()

    fun extractDataFrom(topic: String, jsonString: String) {
        val json = parsedJSON(jsonString)

        // Only JSON objects are searched; other JSON is ignored.
        if (json !is JSONObjectValue)
            return

        logger.log("Running save directives for $topic")

        val storeDirectivesForTopic = workflow.store.get(topic).orEmpty()

        logger.log("Save directives for $topic: $storeDirectivesForTopic")

        storeDirectivesForTopic.forEach { (jsonPath, variableName) ->
            logger.log("Running save directive for $jsonPath to $variableName")
            val value = json.findFirstChildByPath(jsonPath)

            // A path with no match leaves any earlier value for that variable in place.
            if (value != null) {
                logger.log("Saving ${value.toStringLiteral()} to $variableName")
                variables[variableName] = value
            }
        }
    }

    fun updateWithDataFromStore(topic: String, jsonString: String): String {
        val replaceDirectivesForTopic = workflow.replace.get(topic).orEmpty()

        logger.log("Replace directives for $topic: $replaceDirectivesForTopic")

        // Directives are applied in reverse entry order; a variable not yet stored leaves the
        // object unchanged.
        return replaceDirectivesForTopic.entries.toList().asReversed().fold(parsedJSONObject(jsonString)) { acc, (jsonPath, variableName) ->
            logger.log("Running replace directives for $topic")
            variables[variableName]?.let { value ->
                updatedJSONAtPath(acc, jsonPath, value)
            } ?: acc
        }.toStringLiteral()
    }

    private fun updatedJSONAtPath(
        acc: JSONObjectValue,
        jsonPath: String,
        value: Value
    ): JSONObjectValue? {
        logger.log("Loading ${value.toStringLiteral()} into $jsonPath")
        return acc.updateValue(jsonPath, value).value
    }
}

fun JSONObjectValue.updateValue(jsonPath: String, value: Value): UpdateResult {
    return this.updateValue(JSONPath(jsonPath), value)
}

fun JSONObjectValue.updateValue(jsonPath: JSONPath, value: Value): UpdateResult {
    if(jsonPath.empty)
        return UpdateFailed(this)

    val next = jsonPath.next()

    // A missing key fails, so updates never add new keys.
    if (!this.jsonObject.containsKey(next))
        return UpdateFailed(this)

    val nextValue = jsonObject.get(next)

    if (jsonPath.pointsToLeaf)
        // Replaces the leaf in a copied map, e.g. path a.b on {a:{b:1}} yields {a:{b:value}}.
        return UpdateSuccess(JSONObjectValue(this.jsonObject + (next to value)))

    if(nextValue !is JSONObjectValue)
        return UpdateFailed(this)

    val updatedValue = nextValue.updateValue(jsonPath.rest(), value)

    // Each level rebuilds its object around the updated child; any deeper failure returns this
    // level unchanged.
    return when(updatedValue) {
        is UpdateSuccess -> UpdateSuccess(JSONObjectValue(this.jsonObject + (next to updatedValue.value)))
        is UpdateFailed -> UpdateFailed(this)
    }
}
