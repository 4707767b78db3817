/*
 * Strips every key named example or nullable from a YAML mapping at any depth, turns a true
 * nullable on a scalar type into a type list that includes null, and re-dumps the result in block
 * style.
 */
package io.ralraro.async.spec

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

fun massageSpecIntoParseableForm(yaml: String): String {
    val yamlParser = Yaml()

    val data = yamlParser.load<Any>(yaml)

    // Only a mapping root is rewritten; a list or scalar root is dumped as loaded.
    if(data is LinkedHashMap<*, *>) {
        transform(data as MutableMap<Any, Any?>)
    }

    val dumperOptions = DumperOptions().apply{
        defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
        isPrettyFlow = true
        // The output begins with the --- document start marker.
        isExplicitStart = true
    }

    val yamlDumper = Yaml(dumperOptions)
    return yamlDumper.dump(data)
}

private fun transform(map: MutableMap<Any, Any?>) {
    val iterator = map.entries.iterator()

    while(iterator.hasNext()) {
        val entry = iterator.next()

        val key = entry.key

        if(key == "example") {
            iterator.remove()
            continue
        }

        if(key == "nullable") {
            val isNullable = entry.value

            if(isNullable == true) {
                // Example: {type: integer, nullable: true} becomes {type: [null, integer]};
                // replacing an existing key's value leaves the running iterator valid.
                if (listOf("string", "number", "boolean", "integer").contains(map["type"])) {
                    map["type"] = listOf("null", map["type"])
                }
            }

            iterator.remove()
            continue
        }

        if(entry.value is MutableMap<*, *>) {
            val mapValue = entry.value as MutableMap<Any, Any?>
            transform(mapValue)
        } else if(entry.value is MutableList<*>) {
            // Only maps placed directly in a list are visited; lists nested in lists are not.
            val listValue = entry.value as MutableList<*>
            listValue.forEach {
                if(it is MutableMap<*, *>) {
                    transform(it as MutableMap<Any, Any?>)
                }
            }
        }
    }
}
