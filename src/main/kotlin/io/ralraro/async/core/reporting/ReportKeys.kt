/*
 * Holds the directory that reports are written under and the metadata keys that the report
 * builders read.
 */
package io.ralraro.async.core.reporting

object ReportKeys {
    const val REPORT_DIR: String = "build/reports"
    const val SPECIFICATION_KEY: String = "specification"
    const val EMPTY_MESSAGE_KEY: String = "emptyMessage"
    const val OPERATION_KEY: String = "operation"
}
