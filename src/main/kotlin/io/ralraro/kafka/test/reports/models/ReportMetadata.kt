package io.ralraro.kafka.test.reports.models

/**
 * Every field has a default, so ReportMetadata() builds with fileName "ralraro-report".
 */
data class ReportMetadata(
    val title: String = "",
    val brandLogoImagePath: String = "",
    val brandLogoAltText: String = "",
    val fileName: String = "ralraro-report",
)
