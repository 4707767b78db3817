/*
 * Paths and metadata keys shared by the mock usage report code.
 */
package io.ralraro.async.core.report

object ReportConstants {
    const val reportDirectory = "build/reports"
    const val specificationKey = "specification"
    const val emptyMessageKey = "emptyMessage"
}
