// Stand-in for the maker's io.ralraro.reporter.internal.dto.operation library: an operation named in reports.
package io.ralraro.reporter.internal.dto.operation

interface APIOperation
