/*
 * Maps an async scenario onto the core ScenarioDetailsForResult. The scenario name becomes name
 * and test description, the action becomes method and the topic becomes path. Status is fixed at 0
 * and failures are never ignored.
 */
package io.ralraro.async.result

import io.ralraro.core.ScenarioDetailsForResult

data class AsyncScenarioDetailsForResult(
    private val scenarioName: String,
    private val operationName: String,
    private val operationAction: String,
    private val operationTopic: String
) : ScenarioDetailsForResult {
    override fun testDescription(): String {
        return name
    }

    override fun operationDescription(): String {
        return operationName
    }

    override fun failureReportSubHeading(): String {
        return "Operation: ${operationDescription()}"
    }

    override val status: Int = 0

    override val ignoreFailure: Boolean = false

    override val name: String = scenarioName

    override val method: String = operationAction

    override val path: String = operationTopic
}
