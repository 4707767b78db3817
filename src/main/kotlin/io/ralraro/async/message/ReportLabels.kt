package io.ralraro.async.message

/**
 * Line labels of a message report (MessageValue.toReport).
 */
data class ReportLabels(
    val topicLabel: String = "TOPIC",
    val timestampLabel: String = Timestamps.timestampLabel,
    val payloadLabel: String = "PAYLOAD",
    val headersLabel: String = "HEADERS",
)
