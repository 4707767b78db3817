/*
 * Builds a message record from a DOM element's name and value attributes, its text content and its
 * skipped flag.
 */
package io.ralraro.async.junit.report

import org.w3c.dom.Element

data class MessageDetail(val name: String, val error: String, val message: String, val skipped: Boolean) {
    constructor(node: Element) : this(node.getAttribute("name"), node.getAttribute("value"), node.textContent, node.getAttribute("skipped") == "true")
}
