/*
 * Declares an empty internal class with no members or behavior.
 */
package io.ralraro.async.coverage.report

internal class AsyncReportHelper
