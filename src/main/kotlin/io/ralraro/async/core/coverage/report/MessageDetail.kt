/*
 * Holds one message entry read from a DOM element's attributes and text.
 */
package io.ralraro.async.core.coverage.report

import org.w3c.dom.Element

data class MessageDetail(
    val name: String,
    val error: String,
    val message: String,
    val skipped: Boolean
) {
    /**
     * The skipped flag is true only for the exact attribute text "true".
     */
    constructor(element: Element) : this(
        name = element.getAttribute("name"),
        error = element.getAttribute("value"),
        message = element.textContent,
        skipped = element.getAttribute("skipped") == "true"
    )
}
