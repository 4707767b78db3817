/*
 * Records a test that could not run because its trigger precondition failed. It reports only
 * errored as true and has zero duration.
 */
package io.ralraro.kafka.test

import io.ralraro.kafka.mock.TriggerResult

data class TestPreconditionNotMetResult(
    override val requestTopic: String,
    val payload: String,
    val preconditionError: String
) : TestResult {
    override val duration = Duration(0)

    /**
     * The trigger result's report string is stored as the precondition error message.
     */
    constructor(requestTopic: String, payload: String, triggerResult: TriggerResult): this(requestTopic, payload, triggerResult.result().reportString())

    override fun ran(): Boolean {
        return false
    }

    override fun success(): Boolean {
        return false
    }

    override fun failed(): Boolean {
        return false
    }

    override fun skipped(): Boolean {
        return false
    }

    override fun errored(): Boolean {
        return true;
    }

}
