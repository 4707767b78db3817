/*
 * Holds a contract's channels and scenarios, and expands parameterised channel names into concrete
 * topic names. parameterizeChannelPatterns returns one copy of the feature per parameter set. In
 * each copy every "{name}" placeholder is replaced by a value checked against the channel's
 * parameter schema, and any leftover placeholders are stripped. The copies are then queried by
 * topic through findChannelPatternAndResolver and findMessagePatternAndResolver, which match
 * channel keys exactly, and each lookup returns a Resolver built from newPatterns.
 */
package io.ralraro.async.feature

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ralraro.async.patterns.ChannelPattern
import io.ralraro.async.patterns.MessagePattern
import io.ralraro.async.scenario.AsyncScenario
import io.ralraro.async.spec.EXTENDED_SCHEMA
import io.ralraro.async.test.AsyncContractTest
import io.ralraro.async.utils.consoleLogWithTag
import io.ralraro.core.Resolver
import io.ralraro.core.Result
import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.IgnoreUnexpectedKeys
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.utilities.exceptionCauseMessage

data class AsyncFeature(
    internal val asyncApiFilePath: String?,
    internal val channelPatterns: Map<String, ChannelPattern>,
    internal val scenarios: List<AsyncScenario>,
    internal val newPatterns: Map<String, Pattern> = mapOf()
) {
    private val objectMapper = jacksonObjectMapper()

    fun parameterizeChannelPatterns(parameters: List<Map<String, String>>): List<AsyncFeature> {
        // Used only when no parameter sets are given, so each channel keeps its name minus every
        // placeholder.
        val channelPatternsWithoutParameters = channelPatterns.map { (channelName, channelPattern) ->
            removeUnresolvedParameters(channelName) to channelPattern
        }.toMap()

        if (parameters.isEmpty()) {
            return listOf(copy(asyncApiFilePath = asyncApiFilePath, channelPatterns = channelPatternsWithoutParameters))
        }

        // Produces one channel map per parameter map, so n parameter sets yield n features. If two
        // channels end up with the same name, toMap keeps the later one.
        val channelPatternWithParameters = parameters.flatMap { parameterMap ->
            val channelPatternsWithSingleParameter = channelPatterns.map { (channelName, channelPattern) ->
                var modifiedChannelName = channelName
                // Parameters are applied one after another to the same name, so a channel with
                // "{a}" and "{b}" can have both filled from one map.
                parameterMap.forEach { (parameterName, parameterValue) ->
                    modifiedChannelName = parameterizeChannelName(parameterValue, modifiedChannelName, parameterName, channelPattern)
                }
                // Placeholders that got no value are removed and the dots around them are tidied,
                // e.g. "orders.{region}.created" becomes "orders.created" and "{region}.orders"
                // becomes "orders".
                val channelNameWithParameters = removeUnresolvedParameters(modifiedChannelName)

                channelNameWithParameters to channelPattern
            }.toMap()

            listOf(channelPatternsWithSingleParameter)
        }

        return channelPatternWithParameters.map {
            copy(asyncApiFilePath = asyncApiFilePath, channelPatterns = it)
        }
    }

    private fun parameterizeChannelName(parameterValue: String, channelName: String, parameterName: String, channelPattern: ChannelPattern): String {
        // An empty value just removes the placeholder; the dots are tidied later by
        // removeUnresolvedParameters.
        if (parameterValue.isEmpty()) {
            return channelName.replace("{$parameterName}", "")
        }

        // A parameter that the channel does not declare leaves the name unchanged, so its
        // placeholder, if any, is later stripped rather than filled.
        if (channelPattern.parameterPatterns.keys.contains(parameterName)) {
            val parameterPattern = channelPattern.parameterPatterns[parameterName]!!
            val result = validateParameter(parameterValue, parameterPattern)

            if (result is Result.Failure) {
                // A value that fails the schema aborts the whole parameterisation instead of
                // skipping the channel.
                throw ContractException("Parameter: $parameterName does not match the schema: ${result.reportString()}")
            }

            return channelName.replace("{$parameterName}", parameterValue)
        }

        return channelName
    }

    private fun validateParameter(parameter: String, pattern: Pattern): Result {
        return try {
            // Parsing and matching use the same resolver, so the extended-schema setting applies
            // to parameters too.
            val parsed = pattern.parse(parameter, resolver)
            pattern.matches(parsed, resolver)
            pattern.matches(parsed, resolver).also { result ->
                if (result is Result.Failure) {
                    consoleLogWithTag("Error validating parameter: $parameter")
                    consoleLogWithTag(result.reportString())
                }
            }
        } catch(sv: Throwable) {
            consoleLogWithTag("Error parsing parameter: $parameter")
            consoleLogWithTag(exceptionCauseMessage(sv))
            Result.Failure(exceptionCauseMessage(sv))
        }
    }

    // Drops any "{...}" placeholders left in the name, then tidies up the dots around them
    private fun removeUnresolvedParameters(channelNameWithParameters: String): String =
        channelNameWithParameters
            .replace("\\{[^}]*\\}".toRegex(), "")
            .replace("\\.{2,}".toRegex(), ".")
            .replace("^\\.|\\.$".toRegex(), "")

    /**
     * Rebuilt on every access, so the system property is read again each time a resolver is handed
     * out.
     */
    val resolver: Resolver
        get() = if (System.getProperty(EXTENDED_SCHEMA) == "true") {
            // With the extended-schema property set to "true", unexpected keys are ignored during
            // matching.
            Resolver(newPatterns = newPatterns).withUnexpectedKeyCheck(IgnoreUnexpectedKeys)
        } else {
            Resolver(newPatterns = newPatterns)
        }

    fun findChannelPatternAndResolver(topic: String): Pair<ChannelPattern, Resolver>? {
        // Lookup is by exact topic, so after parameterisation it must use the concrete name, not
        // the "{...}" form.
        val channelPattern = channelPatterns[topic]
        return if (channelPattern != null) {
            Pair(channelPattern, resolver)
        } else {
            null
        }
    }

    fun findMessagePatternAndResolver(topic: String, operation: String): Pair<MessagePattern, Resolver>? {
        // Returns null as soon as any level is missing: the channel, its operations, the named
        // operation or its message.
        val channelPattern = channelPatterns[topic] ?: return null
        val operationPatterns = channelPattern.operationPatterns ?: return null
        val operationPattern = operationPatterns[operation] ?: return null
        val messagePattern = operationPattern.messagePattern ?: return null
        return Pair(messagePattern, resolver)
    }

    fun generateContractTests(): List<AsyncContractTest> {
        // Tests keep scenario order, with each scenario's tests grouped together.
        return scenarios.flatMap { scenario -> scenario.generateTests() }
    }
}
