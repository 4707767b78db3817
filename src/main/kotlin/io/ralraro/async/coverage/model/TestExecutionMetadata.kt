/*
 * Bundles one async result with the subscriber scenario that produced it and its duration, and
 * derives the spec file, file name and test name from that scenario.
 */
package io.ralraro.async.coverage.model

import io.ralraro.async.result.AsyncResult
import io.ralraro.async.result.TopicSubscriber

data class TestExecutionMetadata(
    val duration: Duration,
    val asyncResult: AsyncResult,
    val scenario: TopicSubscriber
) {
    val scenarioFile = scenario.topicConfig.specFile
    val fileName = scenarioFile.name
    val testName = scenario.scenario.describe()
    /**
     * True whenever the stored result is not successful.
     */
    fun isPending(): Boolean = !asyncResult.isSuccessful()
    companion object {
        // Stores the result of withDestinations() in place of the given result.
        fun create(subscriber: TopicSubscriber, result: AsyncResult, duration: Duration): TestExecutionMetadata {
            return TestExecutionMetadata(
                duration,
                result.withDestinations(),
                subscriber
            )
        }
    }
}
