/*
 * Builds a workflow (topic order, events, and store and replace tables) from a JSON file,
 * optionally expanding it once per parameter map. load reads and decodes the file. When parameter
 * maps are given, it substitutes {name} placeholders in topic names, event keys and values, and
 * the outer keys of store and replace, concatenating one expanded copy per map. Each substituted
 * string is then stripped of unresolved placeholders and stray dots.
 */
package io.ralraro.kafka.test.config

import io.ralraro.core.pattern.ContractException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import kotlin.io.readText

/**
 * Fields absent from the JSON fall back to empty collections. JSON keys this class lacks make
 * decoding fail, since the formatter keeps the library's default strict key handling.
 */
@Serializable
class Workflow(
    val topicOrder: List<String> = emptyList(),
    val events: Map<String, String> = emptyMap(),
    val store: Map<String, Map<String, String>> = emptyMap(),
    val replace: Map<String, Map<String, String>> = emptyMap()
) {
    companion object {
        /**
         * prettyPrint only shapes encoded output; here the formatter is used only to decode.
         */
        private val JSONFormatter = Json { prettyPrint = true }
        @JvmStatic
        fun load(workflowFilePath: String, parameters: List<Map<String, String>> = emptyList()): Workflow {
            val defaultWorkflow = readWorkflow(workflowFilePath)
            // With no parameter maps the decoded workflow is returned untouched, placeholders
            // included. Expanding with an empty list would instead yield empty collections.
            if(parameters.isEmpty()) return defaultWorkflow
            val modifiedWorkflow = parameterizeWorkflow(defaultWorkflow, parameters)
            return Workflow(
                modifiedWorkflow.topicOrder,
                modifiedWorkflow.events,
                modifiedWorkflow.store,
                modifiedWorkflow.replace
            )
        }

        private fun readWorkflow(workflowFilePath: String): Workflow {
            val workflowFile = File(workflowFilePath)
            if (workflowFile.exists()) return readWorkflow(workflowFile)
            // A missing path raises ContractException; read or decode failures on an existing file
            // propagate from the calls below.
            throw ContractException("Workflow file is not found!")
        }

        private fun readWorkflow(workflowFile: File): Workflow {
            return JSONFormatter.decodeFromString(serializer(), workflowFile.readText())
        }

        private fun parameterizeWorkflow(workflow: Workflow, parameters: List<Map<String, String>>): Workflow {
            return Workflow(
                parameterizeList(workflow.topicOrder, parameters),
                parameterizeMap(workflow.events, parameters),
                parameterizeKeysInMap(workflow.store, parameters),
                parameterizeKeysInMap(workflow.replace, parameters)
            )
        }

        /**
         * The result has list size times map count entries, grouped by parameter map. For example,
         * ["t.{r}"] with [{r:eu},{r:us}] gives ["t.eu","t.us"]. Duplicates are kept.
         */
        private fun parameterizeList(list: List<String>, parameters: List<Map<String, String>>) : List<String> {
            return parameters.flatMap { parameterMap ->
                list.map { parameter -> parameterize(parameter, parameterMap) }
            }
        }

        /**
         * toMap merges entries from every map, so a key that expands to the same string under
         * several maps keeps the value from the last map.
         */
        private fun parameterizeMap(map: Map<String, String>, parameters: List<Map<String, String>>): Map<String, String> {
            return parameters.flatMap { parameterMap ->
                map.entries.map { entry ->
                    parameterize(entry.key, parameterMap) to parameterize(entry.value, parameterMap)
                }
            }.toMap()
        }

        /**
         * Only outer keys are substituted; the inner maps are reused unchanged, and colliding keys
         * keep the last map's entry.
         */
        private fun parameterizeKeysInMap(map: Map<String, Map<String, String>>, parameters: List<Map<String, String>>): Map<String, Map<String, String>> {
            return parameters.flatMap { parameterMap ->
                map.entries.map { entry ->
                    parameterize(entry.key, parameterMap) to entry.value
                }
            }.toMap()
        }

        /**
         * Placeholders are replaced in the map's iteration order, so a value that itself contains
         * {other} can be replaced by a later entry. An empty value simply deletes its placeholder.
         */
        private fun parameterize(text: String, parameterMap: Map<String, String>): String {
            var parameterizedText = text
            parameterMap.forEach { (parameterName, parameterValue) ->
                parameterizedText = if (parameterValue.isEmpty()) {
                    parameterizedText.replace("{$parameterName}", "")
                } else {
                    parameterizedText.replace("{$parameterName}", parameterValue)
                }
            }
            return removeUnresolvedParameters(parameterizedText)
        }

        // Drops leftover {name} placeholders, collapses doubled dots and trims a leading or trailing dot
        private fun removeUnresolvedParameters(text: String): String {
            // Example: "orders.{region}.created" with no region becomes "orders.created", and a run
            // of dots left by adjacent placeholders becomes one dot, as in the mock's channel names.
            return text.replace(Regex("\\{[^}]*}"), "")
                .replace(Regex("\\.{2,}"), ".")
                .replace(Regex("^\\.|\\.$"), "")
        }
    }
}
