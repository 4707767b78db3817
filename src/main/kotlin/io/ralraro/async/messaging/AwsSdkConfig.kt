/*
 * Chooses how AWS SDK clients get credentials and quiets SDK logging. Credentials come from the
 * config's admin properties when both the key id and the secret are usable; otherwise the SDK's
 * default provider chain is used. configureLogging sets slf4j simple-logger and CRT system
 * properties, then lowers the java.util.logging level for the SDK.
 */
package io.ralraro.async.messaging

import io.ralraro.async.config2.AsyncClientServerConfig
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import java.util.logging.Level
import java.util.logging.Logger

object AwsSdkConfig {
    /**
     * Both keys must be non-blank Strings. If either key is missing, blank or not a String (the
     * as? cast then gives null), the DefaultCredentialsProvider is used. For example, a key id
     * with an empty secret falls back to the default chain.
     */
    fun createCredentialsProvider(config: AsyncClientServerConfig): AwsCredentialsProvider {
        val adminCredentials = config.adminProps
        val accessKey = adminCredentials["aws.access.key.id"] as? String
        val secretKey = adminCredentials["aws.secret.access.key"] as? String

        return if (!accessKey.isNullOrBlank() && !secretKey.isNullOrBlank()) {
            StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey))
        } else {
            DefaultCredentialsProvider.create()
        }
    }

    fun configureLogging(service: String, verbose: Boolean) {
        // When verbose is true nothing is changed, and the SDK keeps whatever logging levels it
        // already has.
        if (verbose) return
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk", "ERROR")
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.request", "ERROR")
        // The service is inserted as given, so "sqs" yields the logger name
        // software.amazon.awssdk.services.sqs.
        System.setProperty("org.slf4j.simpleLogger.log.software.amazon.awssdk.services.$service", "ERROR")
        System.setProperty("aws.crt.debugnative", "false")
        // Any exception while changing the java.util.logging level is swallowed, and the system
        // properties set above stay in place.
        try {
            val sdkLogger = Logger.getLogger("software.amazon.awssdk")
            sdkLogger.level = Level.SEVERE
        } catch (_: Exception) {
        }
    }
}
