// Stand-in for the maker's io.ralraro.test.asserts library: exceptions as failures.
package io.ralraro.test.asserts

import io.ralraro.core.Result
import io.ralraro.core.pattern.HasException

fun Throwable.toFailure(): Result.Failure = HasException<Unit>(this).toFailure()
