// Stand-in for the maker's io.ralraro.license.core library: licensed features are always refused here.
package io.ralraro.license.core

enum class LicensedProduct { ENTERPRISE }

enum class RalraroFeature { MOCK, EXAMPLES_VALIDATED, BACKWARD_COMPATIBILITY_CHECK }

/** [key] is the protocol's lowercase name as the specs write it. */
enum class RalraroProtocol(val key: String) {
    KAFKA("kafka"), SQS("sqs"), SNS("sns"), EVENT_BRIDGE("eventbridge"), PUBSUB("googlepubsub"),
    AMQP("amqp"), JMS("jms"), MQTT("mqtt"), WEB_SOCKET("ws"),
}

enum class Executor { PROGRAMMATIC }

class LicenseException(message: String) : RuntimeException(message)

object LicenseResolver {
    @Volatile var currentExecutor: Executor? = null
        private set

    /** No licence can be held in this build, so every use of a licensed feature is refused. */
    fun utilize(product: LicensedProduct, feature: RalraroFeature, protocols: List<RalraroProtocol> = emptyList()) {
        throw LicenseException(
            "The feature $feature of $product" +
                (if (protocols.isEmpty()) "" else " for ${protocols.joinToString { it.key }}") +
                " needs a licence, and none is available"
        )
    }

    fun setCurrentExecutorIfNotSet(executor: Executor) {
        if (currentExecutor == null) currentExecutor = executor
    }
}

object VersionInfo {
    /** The version text appended to the tool name, from the jar manifest when there is one. */
    fun describe(): String = "-" + (VersionInfo::class.java.`package`?.implementationVersion ?: "dev")
}
