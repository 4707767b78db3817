/*
 * Parses a YAML document, rewrites its top-level mapping tree in place with transform, and dumps
 * it again in block style with an explicit document-start marker.
 */
package io.ralraro.kafka.mock.spec

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

fun massageSpecIntoParseableForm(yaml: String): String {
    val yamlParser = Yaml()
    val data: Any = yamlParser.load(yaml)

    // Only a mapping root is transformed; a list or scalar root is dumped unchanged.
    if (data is LinkedHashMap<*, *>) {
        @Suppress("UNCHECKED_CAST")
        transform(data as MutableMap<Any, Any>)
    }

    val options = DumperOptions()
    options.defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
    options.isPrettyFlow = true
    options.isExplicitStart = true

    val yamlDumper = Yaml(options)
    return yamlDumper.dump(data)
}

// Drops "example" keys and turns "nullable" primitive types into a type list including "null", recursively.
private fun transform(map: MutableMap<Any, Any>) {
    // Entries are removed through the iterator, so keys can be dropped during the walk.
    val iterator = map.entries.iterator()

    while (iterator.hasNext()) {
        val entry = iterator.next()
        val key = entry.key

        if (key == "example") {
            iterator.remove()
        } else if (key == "nullable") {
            val isNullable = entry.value == true

            // Example: {type: string, nullable: true} becomes {type: [null, string]}, while a
            // false nullable or a non-primitive type only loses the nullable key.
            if (isNullable && listOf("string", "number", "boolean", "integer").contains(map["type"])) {
                map["type"] = listOf("null", map["type"])
            }
            iterator.remove()
        } else {
            val value = entry.value

            if (value is MutableMap<*, *>) {
                @Suppress("UNCHECKED_CAST")
                transform(value as MutableMap<Any, Any>)
            } else if (value is MutableList<*>) {
                // Only maps inside lists are descended into; lists nested in lists are not
                // visited.
                value.forEach { item ->
                    if (item is MutableMap<*, *>) {
                        @Suppress("UNCHECKED_CAST")
                        transform(item as MutableMap<Any, Any>)
                    }
                }
            }
        }
    }
}
