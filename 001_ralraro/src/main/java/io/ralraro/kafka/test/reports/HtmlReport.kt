package io.ralraro.kafka.test.reports

/**
 * CSS class names for test status icons and messages in the HTML report.
 */
private const val SKIPPED_CSS_CLASS = "icon-skipped"

private const val ERROR_CSS_CLASS = "icon-fail"

private const val PASSED_CSS_CLASS = "icon-pass"

private const val ERROR_MESSAGE_CSS_CLASS = "error-message"

private const val SKIPPED_MESSAGE_CSS_CLASS = "skipped-message"
