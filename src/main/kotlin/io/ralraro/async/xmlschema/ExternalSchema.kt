/*
 * Pairs a namespace with the path of its schema file.
 */
package io.ralraro.async.xmlschema

data class ExternalSchema(val namespace: String, val filePath: String)
