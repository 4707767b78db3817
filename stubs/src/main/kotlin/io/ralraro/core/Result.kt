// Stand-in for the maker's io.ralraro.core result library: match and check results with breadcrumbed failure reports.
package io.ralraro.core

import io.ralraro.reporter.model.TestResult

sealed class Result {
    abstract fun isSuccess(): Boolean

    /** Property form of [isSuccess], read by some callers. */
    @get:JvmName("isSuccessProperty")
    val isSuccess: Boolean get() = isSuccess()

    abstract fun reportString(): String
    abstract fun breadCrumb(breadCrumb: String): Result
    abstract fun updateScenario(scenario: ScenarioDetailsForResult): Result
    abstract fun testResult(): TestResult

    class Success : Result() {
        override fun isSuccess() = true
        override fun reportString() = ""
        override fun breadCrumb(breadCrumb: String): Result = this
        override fun updateScenario(scenario: ScenarioDetailsForResult): Result = this
        override fun testResult() = TestResult.Success
        override fun equals(other: Any?) = other is Success
        override fun hashCode() = 1
        override fun toString() = "Success"
    }

    data class FailureCause(val message: String = "", val cause: Failure? = null)

    /**
     * A failure at the path [breadCrumb] (callers may name that path [location] or [contractPath]). Its reasons are
     * [causes] when given, otherwise [message] with the nested [cause].
     */
    data class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val location: String = "",
        val contractPath: String = "",
        val causes: List<FailureCause> = emptyList(),
        val isPartial: Boolean = false,
        val ruleViolation: String? = null,
        val scenario: ScenarioDetailsForResult? = null,
    ) : Result() {
        private val path: String get() = breadCrumb.ifBlank { location.ifBlank { contractPath } }
        private val reasons: List<FailureCause> get() = causes.ifEmpty { listOf(FailureCause(message, cause)) }

        override fun isSuccess() = false
        override fun testResult() = TestResult.Failed
        override fun updateScenario(scenario: ScenarioDetailsForResult): Result = copy(scenario = scenario)

        override fun breadCrumb(breadCrumb: String): Result =
            if (breadCrumb.isBlank()) this else copy(breadCrumb = joinPath(breadCrumb, path), location = "", contractPath = "")

        fun withoutRuleViolation(): Failure = copy(
            ruleViolation = null,
            cause = cause?.withoutRuleViolation(),
            causes = causes.map { it.copy(cause = it.cause?.withoutRuleViolation()) },
        )

        override fun reportString(): String {
            val body = leaves("").filter { it.second.isNotBlank() }.distinct().joinToString("\n\n") { (path, message) ->
                if (path.isBlank()) message else ">> $path\n\n${message.prependIndent("   ")}"
            }
            val details = scenario ?: return body
            return "In scenario \"${details.testDescription()}\"\n${details.failureReportSubHeading()}\n\n$body"
        }

        private fun leaves(prefix: String): List<Pair<String, String>> {
            val here = joinPath(prefix, path)
            val rule = ruleViolation?.let { "\n(rule: $it)" }.orEmpty()
            return reasons.flatMap { reason ->
                listOfNotNull(if (reason.message.isNotBlank()) here to reason.message + rule else null) +
                    (reason.cause?.leaves(here) ?: emptyList())
            }
        }

        companion object {
            fun fromFailures(failures: List<Failure>): Failure = failures.singleOrNull() ?: Failure(
                causes = failures.map { FailureCause(cause = it) },
                isPartial = failures.isNotEmpty() && failures.all { it.isPartial },
            )
        }
    }

    companion object {
        fun fromResults(results: List<Result>): Result = fromFailures(results.filterIsInstance<Failure>()) ?: Success()
        fun fromFailures(failures: List<Failure>): Result? = if (failures.isEmpty()) null else Failure.fromFailures(failures)
    }
}

private fun joinPath(prefix: String, rest: String): String = when {
    prefix.isBlank() -> rest
    rest.isBlank() -> prefix
    rest.startsWith("[") -> prefix + rest
    else -> "$prefix.$rest"
}

data class Results(val results: List<Result> = emptyList()) {
    fun success(): Boolean = results.all { it.isSuccess() }
    fun distinctReport(): String =
        results.filterIsInstance<Result.Failure>().map { it.reportString() }.filter { it.isNotBlank() }.distinct().joinToString("\n\n")
}
