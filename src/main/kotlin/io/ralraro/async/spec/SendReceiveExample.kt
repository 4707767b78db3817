/*
 * Groups a name with one sent KafkaMessage and a list of received ones.
 */
package io.ralraro.async.spec

import io.ralraro.async.models.KafkaMessage

data class SendReceiveExample(
    val name: String,
    val sendMessage: KafkaMessage,
    val receiveMessages: List<KafkaMessage>
)
