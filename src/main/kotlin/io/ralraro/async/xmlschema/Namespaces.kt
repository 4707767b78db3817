/*
 * Reads a schema's targetNamespace and its xmlns: prefix bindings with one SAX pass, then keeps
 * them for lookup by prefix.
 */
package io.ralraro.async.xmlschema

import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

data class Namespaces(
    val targetNamespace: String?,
    val namespacePrefixLookupMap: Map<String, String>
) {
    /**
     * Returns null for an undeclared prefix; a plain xmlns default declaration is never stored, so
     * it cannot be looked up.
     */
    fun namespaceForPrefix(prefix: String) = namespacePrefixLookupMap[prefix]

    companion object {
        fun parse(xml: String): Namespaces {
            // The anonymous handler's callback fills these locals during parsing, and they are
            // read back only after parse returns.
            var targetNamespace: String? = null
            val namespacePrefixLookupMap = mutableMapOf<String, String>()

            SAXParserFactory
                .newInstance()
                .apply {
                    // External entities and DTDs are not needed to read namespace declarations
                    setFeature("http://xml.org/sax/features/external-general-entities", false)
                    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                }
                .newSAXParser()
                .parse(xml, object : DefaultHandler() {
                    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
                        // Only an element whose qualified name is exactly "xs:schema" or "schema"
                        // is read; under any other prefix both results stay empty.
                        when (qName) {
                            "xs:schema", "schema" -> {
                                // If several matching elements appear, the last one's
                                // targetNamespace wins, and later prefixes overwrite earlier ones.
                                targetNamespace = attributes?.getValue("targetNamespace")
                                for (i in 0 until attributes!!.length) {
                                    val xmlnsPrefix = attributes.getQName(i)!!
                                    if (xmlnsPrefix.startsWith("xmlns:")) {
                                        // Dropping the six characters of "xmlns:" turns
                                        // "xmlns:tns" into the key "tns", mapped to that
                                        // attribute's URI.
                                        val prefix = xmlnsPrefix.substring(6)
                                        namespacePrefixLookupMap[prefix] = attributes.getValue(i)
                                    }
                                }
                            }
                        }
                    }
                })

            // With no matching schema element this holds a null namespace and an empty map.
            return Namespaces(targetNamespace, namespacePrefixLookupMap)
        }
    }
}
