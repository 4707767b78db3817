// Stand-in for the maker's io.ralraro.reporter.internal.dto.coverage library: coverage states of an operation.
package io.ralraro.reporter.internal.dto.coverage

enum class CoverageStatus { COVERED, NOT_TESTED, NOT_USED }

enum class OmittedStatus { NONE }
