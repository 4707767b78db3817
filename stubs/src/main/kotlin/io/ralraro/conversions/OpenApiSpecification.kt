// Stand-in for the maker's io.ralraro.conversions library: applies an Overlay document's actions to spec text.
package io.ralraro.conversions

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ContainerNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import io.ralraro.core.pattern.ContractException

/**
 * Overlay: `actions: [{target: <path>, update: <value>} | {target: <path>, remove: true}]`. A target is `$` followed by
 * `.key`, `['key']`, `[n]`, `.*` / `[*]`, or `[?(@.a.b == 'v')]`. `update` merges into objects (recursively), is
 * appended to arrays, and replaces other values.
 */
object OpenApiSpecification {
    private val yaml = ObjectMapper(YAMLFactory())

    private class Hit(val parent: ContainerNode<*>?, val key: Any?, val node: JsonNode)

    fun applyOverlay(content: String, overlay: String): String {
        if (overlay.isBlank()) return content
        val actions = yaml.readTree(overlay)?.get("actions") ?: return content
        var document: JsonNode = yaml.readTree(content)
        actions.forEach { action ->
            val target = action.get("target")?.asText() ?: throw ContractException("An overlay action has no target")
            val hits = select(document, target)
            if (action.get("remove")?.asBoolean() == true) {
                hits.reversed().forEach { hit ->
                    when (val parent = hit.parent) {
                        is ObjectNode -> parent.remove(hit.key as String)
                        is ArrayNode -> parent.remove(hit.key as Int)
                        else -> {}
                    }
                }
            } else action.get("update")?.let { update ->
                hits.forEach { hit ->
                    val merged = merge(hit.node, update)
                    when (val parent = hit.parent) {
                        is ObjectNode -> parent.set<JsonNode>(hit.key as String, merged)
                        is ArrayNode -> parent.set(hit.key as Int, merged)
                        else -> document = merged
                    }
                }
            }
        }
        return yaml.writeValueAsString(document)
    }

    private fun merge(target: JsonNode, update: JsonNode): JsonNode = when {
        target is ObjectNode && update is ObjectNode -> target.apply {
            update.properties().forEach { (k, v) -> set<JsonNode>(k, get(k)?.let { merge(it, v) } ?: v.deepCopy()) }
        }
        target is ArrayNode -> target.apply { if (update is ArrayNode) update.forEach { add(it.deepCopy()) } else add(update.deepCopy()) }
        else -> update.deepCopy()
    }

    private val segment = Regex("""\.\*|\[\*]|\.([^.\[]+)|\[\s*'([^']*)'\s*]|\[\s*"([^"]*)"\s*]|\[\s*(-?\d+)\s*]|\[\?\(@\.([^=!\s]+)\s*==\s*(?:'([^']*)'|"([^"]*)"|([^)\s]+))\s*\)]""")

    private fun select(root: JsonNode, target: String): List<Hit> {
        val path = target.trim()
        if (!path.startsWith("$")) throw ContractException("The overlay target '$target' must start with '$'")
        var hits = listOf(Hit(null, null, root))
        var position = 1
        while (position < path.length) {
            val m = segment.matchAt(path, position) ?: throw ContractException("Unsupported overlay target '$target' at '${path.substring(position)}'")
            position = m.range.last + 1
            val g = m.groups
            hits = hits.flatMap { hit ->
                val node = hit.node
                when {
                    g[1] != null || g[2] != null || g[3] != null -> {
                        val key = (g[1] ?: g[2] ?: g[3])!!.value
                        listOfNotNull(node.get(key)?.let { Hit(node as ContainerNode<*>, key, it) })
                    }
                    g[4] != null -> (node as? ArrayNode)?.let { array ->
                        val i = g[4]!!.value.toInt().let { if (it < 0) array.size() + it else it }
                        listOfNotNull(array.get(i)?.let { Hit(array, i, it) })
                    }.orEmpty()
                    g[5] != null -> {
                        val expected = (g[6] ?: g[7] ?: g[8])!!.value
                        children(node).filter { child ->
                            g[5]!!.value.split('.').fold<String, JsonNode?>(child.node) { n, k -> n?.get(k) }?.asText() == expected
                        }
                    }
                    else -> children(node)
                }
            }
        }
        return hits
    }

    private fun children(node: JsonNode): List<Hit> = when (node) {
        is ObjectNode -> node.properties().map { (k, v) -> Hit(node, k, v) }
        is ArrayNode -> node.mapIndexed { i, v -> Hit(node, i, v) }
        else -> emptyList()
    }
}
