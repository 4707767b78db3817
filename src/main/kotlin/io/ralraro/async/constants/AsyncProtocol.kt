/*
 * Maps each async protocol name, in lowercase, to the RalraroProtocol used for licensing. More
 * than one name can share a license protocol.
 */
package io.ralraro.async.constants

import io.ralraro.license.core.RalraroProtocol

enum class AsyncProtocol(val value: String, val licenseProtocol: RalraroProtocol) {
    KAFKA_PROTOCOL("kafka", RalraroProtocol.KAFKA),
    SQS_PROTOCOL("sqs", RalraroProtocol.SQS),
    SNS_PROTOCOL("sns", RalraroProtocol.SNS),
    EVENTBRIDGE_PROTOCOL("eventbridge", RalraroProtocol.EVENT_BRIDGE),
    GOOGLE_PUBSUB_PROTOCOL("googlepubsub", RalraroProtocol.PUBSUB),
    AMQP_PROTOCOL("amqp", RalraroProtocol.AMQP),
    /**
     * ibmmq is counted under the AMQP license protocol, the same one amqp uses.
     */
    IBMMQ_PROTOCOL("ibmmq", RalraroProtocol.AMQP),
    JMS_PROTOCOL("jms", RalraroProtocol.JMS),
    MQTT_PROTOCOL("mqtt", RalraroProtocol.MQTT),
    WS_PROTOCOL("ws", RalraroProtocol.WEB_SOCKET)
}
