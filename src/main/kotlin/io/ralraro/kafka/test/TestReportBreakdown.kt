/*
 * Combines the request, reply and optional notification checks; a missing notification counts as
 * passing.
 */
package io.ralraro.kafka.test

data class TestReportBreakdown(
    val request: RequestMessageInfo,
    val reply: MessageInfo,
    val notification: MessageInfo?
) {
    fun success(): Boolean {
        return request.success() && reply.success() && (notification?.success() ?: true)
    }

}
