/*
 * Holds message contracts keyed by channel name, along with extra named patterns. It can expand
 * parameterized channel names into one feature per set of parameter values, checking each value
 * against that channel's parameter schema. Lookups by topic and operation return the matching
 * pattern together with a resolver, which is rebuilt from newPatterns on each access.
 */
package io.ralraro.kafka.mock

import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage
import io.ralraro.kafka.mock.patterns.ChannelPattern
import io.ralraro.kafka.mock.patterns.MessagePattern

data class AsyncFeature(
    internal val channelPatterns: Map<String, ChannelPattern>,
    internal val newPatterns: Map<String, Pattern> = emptyMap()
) {
    fun channelNames(): List<String> = channelPatterns.keys.toList()

    fun parameterizeChannelPatterns(
        parameters: List<Map<String, String>>
    ): List<AsyncFeature> {
        // These stripped names are used only when no parameter sets are supplied.
        val channelPatternsWithoutParameters = channelPatterns.map { (channelName, channelPattern) ->
            removeUnresolvedParameters(channelName) to channelPattern
        }.toMap()

        if (parameters.isEmpty()) {
            return listOf(copy(channelPatterns=channelPatternsWithoutParameters))
        }

        // Produces one feature per parameter map, so two maps give two features that share
        // newPatterns.
        val channelPatternWithParameters: List<Map<String, ChannelPattern>> =
            parameters.map { parameterMap ->
                channelPatterns.map { (channelName, channelPattern) ->
                    var modifiedChannelName = channelName
                    // Each parameter is applied in turn to the running name. For example,
                    // "orders.{region}.{env}" with region "eu" becomes "orders.eu.{env}", which is
                    // then stripped to "orders.eu".
                    parameterMap.forEach { (parameterName, parameterValue) ->
                        modifiedChannelName = parameterizeChannelName(
                            parameterValue,
                            modifiedChannelName,
                            parameterName,
                            channelPattern
                        )
                    }

                    // If two channel names reduce to the same key, toMap keeps the last pattern.
                    removeUnresolvedParameters(modifiedChannelName) to channelPattern
                }.toMap()
            }

        return channelPatternWithParameters.map {
            this@AsyncFeature.copy(channelPatterns = it)
        }
    }

    private fun parameterizeChannelName(
        parameterValue: String,
        channelName: String,
        parameterName: String,
        channelPattern: ChannelPattern,
    ): String {
        // An empty value removes the placeholder without any schema check, and the surrounding
        // dots are tidied later.
        if (parameterValue.isEmpty()) {
            return channelName.replace(
                "{${parameterName}}",
                ""
            )
        }

        // A parameter the channel does not declare leaves the name unchanged, so its placeholder
        // is stripped afterwards.
        if (channelPattern.parameterPatterns.keys.contains(parameterName)) {
            val parameterPattern = channelPattern.parameterPatterns[parameterName]!!
            val result = validateParameter(parameterValue, parameterPattern)
            if (result is Result.Failure) {
                // One invalid value throws and aborts the whole parameterization, not just this
                // channel.
                throw ContractException("Parameter: $parameterName does not match the schema: ${result.reportString()}")
            }

            return channelName.replace(
                "{${parameterName}}",
                parameterValue
            )
        }
        return channelName
    }

    private fun validateParameter(
        parameter: String,
        pattern: Pattern,
    ): Result {
        // Parse errors of any Throwable type become a Failure carrying the cause message. Both the
        // parse path and the mismatch path also print details to standard output.
        return try {
            val value = pattern.parse(parameter, resolver)
            pattern.matches(value, resolver)
            pattern.matches(value, resolver).also {
                if (it is Result.Failure) {
                    println("Error validating parameter: $parameter")
                    println(it.reportString())
                }
            }
        } catch (e: Throwable) {
            println("Error parsing parameter: $parameter")
            println(exceptionCauseMessage(e))
            Result.Failure(exceptionCauseMessage(e))
        }
    }

    // Strips any "{param}" placeholders left in the channel name and tidies up the dots around them
    private fun removeUnresolvedParameters(channelNameWithParameters: String): String {
        // Placeholders go first so the dots they leave can be merged. For example, "a.{x}.b"
        // becomes "a..b" and then "a.b", while "{x}.a" becomes ".a" and then "a".
        return channelNameWithParameters
            .replace(Regex("\\{[^}]*\\}"), "")
            .replace(Regex("\\.{2,}"), ".")
            .replace(Regex("^\\.|\\.$"), "")
    }

    /**
     * Each access builds a new Resolver and rereads the system property. Only the exact value
     * "true" makes it ignore unexpected keys.
     */
    val resolver: Resolver
        get() = if (System.getProperty(EXTENDED_SCHEMA) == "true") {
            Resolver(
                newPatterns = newPatterns
            ).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        } else {
            Resolver(
                newPatterns = newPatterns
            )
        }

    /**
     * The topic must match a stored channel name exactly, such as an already parameterized one.
     * Returns null when it is absent.
     */
    fun findChannelPatternAndResolver(topic: String): Pair<ChannelPattern, Resolver>? {
        val channelPattern = this.channelPatterns[topic] ?: return null

        return Pair(channelPattern, resolver)
    }

    /**
     * Returns null if the channel, its operation map, the operation or its message pattern is
     * missing.
     */
    fun findMessagePatternAndResolver(topic: String, operation: String): Pair<MessagePattern, Resolver>? {
        val channelPattern = this.channelPatterns[topic] ?: return null

        val operationPattern = channelPattern.operationPatterns?.get(operation) ?: return null
        val messagePattern = operationPattern.messagePattern ?: return null

        return Pair(messagePattern, resolver)
    }

}
