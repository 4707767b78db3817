/*
 * Checks AsyncAPI specifications and externalised example files in VALIDATE mode, turning load
 * errors and validation outcomes into the result types the shared validate command expects.
 * validateSpecification loads the spec and returns its feature metadata with a mock-mode resolver.
 * validateExample checks one example file against that metadata and maps each of the three
 * outcomes (valid, failure, exception) through a private helper. Bulk and inline example checks
 * report nothing beyond success and an empty map.
 */
package io.ralraro.async.cli

import application.validate.ExampleValidationResult
import application.validate.SpecValidationResult
import application.validate.Validator
import io.ralraro.async.ExecutionMode
import io.ralraro.async.config.SpecExecutionInfo
import io.ralraro.async.example.ExternalisedExample
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.async.pattern.AsyncFeatureMetadata
import io.ralraro.async.pattern.AsyncSpec
import io.ralraro.async.exchange.OperationExchange
import io.ralraro.core.Result
import io.ralraro.core.RalraroConfig
import io.ralraro.core.pattern.HasException
import io.ralraro.core.pattern.HasFailure
import io.ralraro.test.asserts.toFailure
import java.io.File

internal class AsyncApiValidator : Validator<AsyncFeatureMetadata> {
    override val name: String = "AsyncAPI"
    private val executionMode = ExecutionMode.VALIDATE

    override fun validateSpecification(specification: File, ralraroConfig: RalraroConfig): SpecValidationResult<AsyncFeatureMetadata> {
        return runCatching {
            // An exception from loading, or from the copy step below, reaches getOrElse and is
            // reported as FailedToLoad.
            AsyncSpec.loadSpec(SpecExecutionInfo.from(specification), executionMode)
        }.mapCatching {
            // The copy with mockMode = true is the metadata that later validateExample calls
            // receive as feature.
            val resolver = it.featureMetadata.resolver.copy(mockMode = true)
            val featureMetadata = it.featureMetadata.copy(resolver = resolver)
            SpecValidationResult.ValidationResult(featureMetadata, Result.Success())
        }.getOrElse {
            SpecValidationResult.FailedToLoad(it.toFailure())
        }
    }

    override fun validateExample(feature: AsyncFeatureMetadata, file: File, ralraroConfig: RalraroConfig): ExampleValidationResult {
        return runCatching {
            // A null from ExternalisedExample.from becomes an exception, so it is reported as
            // FailedToLoad just like a read or parse error.
            ExternalisedExample.from(file, executionMode) ?: throw IllegalStateException("Failed to load Async Example")
        }.map { example ->
            ExternalisedExampleValidator.validateExample(example, feature, executionMode).realise(
                { exchange, valueDetails -> toValidExampleResult(file, exchange, valueDetails) },
                { failure -> toFailedExampleResult(file, failure) },
                { exception -> toInvalidExampleResult(file, example, exception) }
            )
        }.getOrElse {
            // map, unlike mapCatching, does not catch, so an exception thrown while validating or
            // realising propagates out of validateExample instead of landing here.
            ExampleValidationResult.FailedToLoad(file, it.toFailure())
        }
    }

    override fun validateExamples(feature: AsyncFeatureMetadata, files: List<File>, ralraroConfig: RalraroConfig): Result {
        // Always returns success, whatever files are given.
        return Result.Success()
    }

    override fun validateInlineExamples(specification: File, feature: AsyncFeatureMetadata, ralraroConfig: RalraroConfig): Map<String, ExampleValidationResult> {
        // No inline examples are ever reported.
        return emptyMap()
    }

    private fun toValidExampleResult(file: File, exchange: OperationExchange, valueDetails: String?): ExampleValidationResult {
        // exchange and valueDetails are unused; a valid example yields plain success.
        return ExampleValidationResult.ValidationResult(file, Result.Success())
    }

    private fun toFailedExampleResult(file: File, hasFailure: HasFailure<OperationExchange>): ExampleValidationResult {
        // The failure carried by the outcome becomes the file's result unchanged.
        return ExampleValidationResult.ValidationResult(file, hasFailure.failure)
    }

    private fun toInvalidExampleResult(file: File, example: ExternalisedExample, hasException: HasException<OperationExchange>): ExampleValidationResult {
        // An exception outcome becomes DoesNotBelong with a fixed message naming the example, and
        // the exception itself is dropped.
        return ExampleValidationResult.DoesNotBelong(
            file, Result.Failure("Invalid example '${example.name}'. Failed to find the reason for failure. Please check if the example is schema valid.")
        )
    }
}
