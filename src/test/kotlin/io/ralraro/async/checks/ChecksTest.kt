/*
 * Exercises the async command-line checks against the orders.yaml test resource: example
 * validation, the exit codes of the examples and validate commands, and the backward-compatibility
 * comparison of two spec versions. Each spec version is a copy of orders.yaml in the per-test temp
 * directory with literal text replacements applied. Compatibility cases load both versions through
 * BackwardCompatibilityCommand.getFeatureFromSpecPath, pass them to compare, and then inspect
 * success() and the deduplicated report.
 */
package io.ralraro.async.checks

import io.ralraro.async.cli.AsyncValidateRunner
import io.ralraro.async.example.ExternalisedExampleValidator
import io.ralraro.async.examples.cli.ExamplesCommand
import io.ralraro.async.support.cli.BackwardCompatibilityCommand
import io.ralraro.async.support.cli.compare
import io.ralraro.async.support.feature.SpecFeature
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.SoftAssertions.assertSoftly
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine
import java.io.File

class ChecksTest {
    @TempDir
    lateinit var tmp: File

    private fun resource(path: String) = File(javaClass.getResource("/checks/$path")!!.toURI())
    private val orders get() = resource("orders.yaml")

    /**
     * Edits apply in order, so a later edit sees the output of earlier ones, and String.replace
     * changes every occurrence. check throws IllegalStateException with the old text as its
     * message when an edit matched nothing, so an edit that no longer fits orders.yaml fails the
     * test instead of yielding an unchanged copy. With no edits, for example
     * ordersVariant("base"), the result is a plain copy named base.yaml.
     */
    private fun ordersVariant(name: String, vararg edits: Pair<String, String>): File =
        File(tmp, "$name.yaml").apply {
            writeText(edits.fold(orders.readText()) { text, (old, new) -> text.replace(old, new).also { check(it != text) { old } } })
        }

    @Test
    fun `examples validate reports each example of the spec`() {
        val results = ExternalisedExampleValidator.validateExamples(orders, resource("orders_examples").path)

        // There is one entry per example in orders_examples. NO_SUCH_TOPIC describes a receive on
        // refunds, which no operation in the spec matches.
        assertThat(results.keys).containsExactlyInAnyOrder("GOOD", "BAD", "NO_SUCH_TOPIC")
        assertThat(results.getValue("GOOD").isSuccess()).isTrue()
        assertThat(results.getValue("BAD").reportString()).contains("'receive' message match failed", "Expected integer")
        assertThat(results.getValue("NO_SUCH_TOPIC").reportString()).contains("No operation in the spec matched", "receive: refunds")
    }

    @Test
    fun `examples refuses a missing subcommand and a directory that is not one`() {
        // Exit code 1 both when no subcommand is given and when --examples-dir names a path that
        // does not exist.
        assertThat(CommandLine(ExamplesCommand()).execute()).isEqualTo(1)
        assertThat(CommandLine(ExamplesCommand()).execute("validate", "--spec-file", orders.path, "--examples-dir", File(tmp, "none").path)).isEqualTo(1)
    }

    @Test
    fun `validate passes a valid spec and example and fails a broken spec or example`() {
        val goodOnly = File(tmp, "good").apply { mkdirs() }
        resource("orders_examples/good.json").copyTo(File(goodOnly, "good.json"))
        // The message reference points at a component that does not exist, so the spec itself
        // fails validation.
        val broken = ordersVariant("broken", "#/components/messages/PlaceOrder" to "#/components/messages/Nope")

        fun validate(vararg args: String) = AsyncValidateRunner().commandLine().execute(*args)

        // The good directory alone passes. Adding the bad example file makes the run exit 1 even
        // though the directory is unchanged, and payments.yaml is validated with no examples at
        // all.
        assertThat(validate("--spec-file", orders.path, "--examples-dir", goodOnly.path)).isEqualTo(0)
        assertThat(validate("--spec-file", orders.path, "--example-file", resource("orders_examples/bad.json").path, "--examples-dir", goodOnly.path)).isEqualTo(1)
        assertThat(validate("--spec-file", broken.path)).isEqualTo(1)
        assertThat(validate("--spec-file", resource("payments.yaml").path)).isEqualTo(0)
    }

    /**
     * The cast throws ClassCastException if the command returns any other IFeature.
     */
    private fun feature(spec: File) = BackwardCompatibilityCommand().getFeatureFromSpecPath(spec.path) as SpecFeature

    // Both versions sit in one directory without examples, as the command sees them.
    private fun check(newSpec: File) = compare(feature(ordersVariant("base")), feature(newSpec))

    @Test
    fun `backward compatibility check compares two versions of a spec`() {
        // Both variants add a note string at the same indent as item; only the second also lists
        // note in required. An added optional field leaves an empty report, while a newly required
        // field is breaking and the report names it.
        val optionalField = ordersVariant("optional", "item: {type: string}" to "item: {type: string}\n          note: {type: string}")
        val requiredField = ordersVariant("required", "required: [id, item]" to "required: [id, item, note]",
            "item: {type: string}" to "item: {type: string}\n          note: {type: string}")

        assertThat(check(optionalField).distinctReport()).isEmpty()
        check(requiredField).let {
            assertThat(it.success()).isFalse()
            assertThat(it.distinctReport()).contains("note")
        }
    }

    /**
     * These three insertions add a dead-letters channel, an x-ralraro-dlq block placed just ahead
     * of the operation's reply, and a DeadLetter schema requiring reason and id. Each anchor must
     * occur in orders.yaml, or the check in ordersVariant throws.
     */
    private val withDeadLetter = arrayOf(
        "channels:\n" to "channels:\n  deadLetters:\n    address: dead-letters\n    messages:\n      deadLetter:\n" +
            "        payload: {\$ref: '#/components/schemas/DeadLetter'}\n",
        "    reply:\n" to "    x-ralraro-dlq:\n      channel: {\$ref: '#/channels/deadLetters'}\n" +
            "      messages: [{\$ref: '#/channels/deadLetters/messages/deadLetter'}]\n      waitTimeInSeconds: 1\n    reply:\n",
        "components:\n" to "components:\n  schemas:\n    DeadLetter:\n      type: object\n      required: [reason, id]\n" +
            "      properties: {reason: {type: string}, id: {type: integer}}\n",
    )

    @Test
    fun `breaking changes to an operation`() {
        // Both sides carry the dead-letter additions, so the only difference is dropping id from
        // the DeadLetter required list.
        val deadLetter = compare(feature(ordersVariant("dlq-base", *withDeadLetter)),
            feature(ordersVariant("dlq-new", *withDeadLetter, "required: [reason, id]" to "required: [reason]")))
        // Each case changes one thing against the unchanged base copy. The exception is removed
        // operation, which both renames placeOrder to takeOrder and changes its address. The
        // removed reply edit must match the reply block of orders.yaml character for character.
        val cases = mapOf(
            "dead-letter message" to deadLetter,
            "topic address" to check(ordersVariant("address", "address: orders" to "address: orders-v2")),
            "action" to check(ordersVariant("action", "action: receive" to "action: send")),
            "reply field" to check(ordersVariant("reply", "required: [id, status]" to "required: [id]",
                "status: {type: string}" to "")),
            "removed operation" to check(ordersVariant("removed", "  placeOrder:\n    action" to "  takeOrder:\n    action",
                "address: orders" to "address: orders-v2")),
            "removed reply" to check(ordersVariant("noreply", "    reply:\n      channel:\n        \$ref: '#/channels/confirmations'\n      messages:\n        - \$ref: '#/channels/confirmations/messages/orderPlaced'\n" to "")),
        )

        // Soft assertions collect every failure before reporting, so one run shows all cases that
        // wrongly passed or gave an unexpected report.
        assertSoftly { softly ->
            cases.forEach { (name, results) -> softly.assertThat(results.success()).`as`(name).isFalse() }
            softly.assertThat(cases.getValue("topic address").distinctReport()).contains("Changing the topic address from 'orders' to 'orders-v2'")
            softly.assertThat(cases.getValue("action").distinctReport()).contains("Changing the action")
            softly.assertThat(cases.getValue("dead-letter message").distinctReport()).contains("x-ralraro-dlq.messages", "id")
            softly.assertThat(cases.getValue("reply field").distinctReport()).contains("operations.placeOrder.reply.messages", "status")
            softly.assertThat(cases.getValue("removed operation").distinctReport()).contains("Removing the operation 'placeOrder'")
            softly.assertThat(cases.getValue("removed reply").distinctReport()).contains("Removing the reply operation")
        }
    }
}
