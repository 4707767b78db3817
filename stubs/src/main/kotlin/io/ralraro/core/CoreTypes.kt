// Stand-in for the maker's io.ralraro.core library: feature marker, scenario details, substitution and example declarations.
package io.ralraro.core

interface IFeature

interface ScenarioDetailsForResult {
    val status: Int
    val ignoreFailure: Boolean
    val name: String
    val method: String
    val path: String
    fun testDescription(): String
    fun operationDescription(): String
    fun failureReportSubHeading(): String
}

/** Values that example directives may substitute; the patterns here leave values unchanged. */
class Substitution

data class ExampleDeclarations(val examples: Map<String, String> = emptyMap()) {
    fun plus(key: String, example: String) = copy(examples = examples + (key to example))
}
