/*
 * Holds one report entry read from an XML element: its name, its value attribute as error, its
 * text, and a skipped flag that is set only by the exact value "true".
 */
package io.ralraro.kafka.test.reports

import org.w3c.dom.Element

data class MessageDetail(val name: String, val error: String, val message: String, val skipped: Boolean) {
    constructor(node: Element): this(
        node.getAttribute("name"),
        node.getAttribute("value"),
        node.textContent,
        node.getAttribute("skipped") == "true"
    )
}
