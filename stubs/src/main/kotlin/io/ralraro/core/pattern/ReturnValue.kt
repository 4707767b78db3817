// Stand-in for the maker's io.ralraro.core.pattern library: the value-or-failure carrier and the contract exception.
package io.ralraro.core.pattern

import io.ralraro.core.Result

sealed interface ReturnValue<T> {
    /** The value; reading it on a failure throws [ContractException] with the failure report. */
    val value: T
    fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U): U
    fun <U> withDefault(default: U, fn: (T) -> U): U
}

sealed interface ReturnFailure<T> : ReturnValue<T> {
    fun toFailure(): Result.Failure
    override val value: T get() = throw ContractException(toFailure().reportString())
    override fun <U> withDefault(default: U, fn: (T) -> U): U = default
}

data class HasValue<T>(override val value: T, val valueDetails: String? = null) : ReturnValue<T> {
    override fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U) = hasValue(value, valueDetails)
    override fun <U> withDefault(default: U, fn: (T) -> U): U = fn(value)
}

data class HasFailure<T>(val failure: Result.Failure, val message: String = failure.message) : ReturnFailure<T> {
    constructor(message: String) : this(Result.Failure(message), message)
    override fun toFailure() = failure
    override fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U) = orFailure(this)
}

data class HasException<T>(val t: Throwable) : ReturnFailure<T> {
    override fun toFailure(): Result.Failure = (t as? ContractException)?.failure() ?: Result.Failure(causeMessages(t))
    override fun <U> realise(hasValue: (T, String?) -> U, orFailure: (HasFailure<T>) -> U, orException: (HasException<T>) -> U) = orException(this)
}

/** A contract or data problem; [breadCrumb] is the path where it was found. */
open class ContractException(
    val errorMessage: String = "",
    val breadCrumb: String = "",
    val exceptionCause: Throwable? = null,
) : Exception(errorMessage, exceptionCause) {
    fun failure(): Result.Failure = Result.Failure(
        errorMessage, exceptionCause?.let { cause -> (cause as? ContractException)?.failure() ?: Result.Failure(causeMessages(cause)) },
        breadCrumb = breadCrumb,
    )
}

/** The message of [t] followed by those of its causes. */
internal fun causeMessages(t: Throwable): String =
    generateSequence(t) { it.cause }.take(10).mapNotNull { it.message ?: it.javaClass.simpleName }.distinct().joinToString(": ")
