/*
 * Checks how AsyncSpec turns a spec into scenarios. Each test writes its spec header plus the
 * shared components block into orders.yaml under the temp directory, loads it in TEST mode and
 * reads featureMetadata().scenarios(). Both message components carry two named examples, first and
 * second, so each operation yields two exchanges. The tests compare which message and reply get
 * paired and, for 3.0, which example and topic each exchange carries.
 */
package io.ralraro.async.core.asyncapi

import io.ralraro.async.core.ExecutionMode
import java.io.File
import java.nio.file.Path
import org.assertj.core.api.Assertions.assertThat
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SpecScenariosTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each part is trimmed of its own indent before joining, and the newline makes components
     * start a new top-level key.
     */
    private fun scenarios(spec: String) = AsyncSpec.load(
        File(dir.toFile(), "orders.yaml").apply { writeText(spec.trimIndent() + "\n" + components.trimIndent()) }, ExecutionMode.TEST
    ).featureMetadata().scenarios()

    /**
     * This is read only when scenarios runs during a test, after construction, so it is already
     * initialised even though it is declared below.
     */
    private val components = """
        components:
          messages:
            PlaceOrder:
              payload: {type: object, properties: {id: {type: integer}}}
              examples: [{name: first, payload: {id: 1}}, {name: second, payload: {id: 2}}]
            OrderPlaced:
              payload: {type: object, properties: {status: {type: string}}}
              examples: [{name: first, payload: {status: done}}, {name: second, payload: {status: held}}]
    """

    @Test
    fun `a 2_x channel with publish and subscribe pairs each message with its own operation`() {
        // ${'$'} puts a literal $ into the raw string, so $ref reaches the YAML intact.
        val exchanges = scenarios("""
            asyncapi: 2.6.0
            info: {title: Orders, version: 1.0.0}
            channels:
              orders:
                publish: {message: {${'$'}ref: '#/components/messages/PlaceOrder'}}
                subscribe: {message: {${'$'}ref: '#/components/messages/OrderPlaced'}}
        """)

        // In 2.x the publish message becomes the operation and the subscribe message its reply.
        // The pair appears twice, once per example.
        assertThat(exchanges.map { it.operation.messagePattern.name to it.replyOperation?.messagePattern?.name })
            .containsExactly("PlaceOrder" to "OrderPlaced", "PlaceOrder" to "OrderPlaced")
    }

    @Test
    fun `a 3_0 operation gives an exchange per example, on the channel addresses`() {
        val exchanges = scenarios("""
            asyncapi: 3.0.0
            info: {title: Orders, version: 1.0.0}
            channels:
              orders:
                address: orders.v1
                messages: {PlaceOrder: {${'$'}ref: '#/components/messages/PlaceOrder'}}
              replies:
                address: orders.v1.reply
                messages: {OrderPlaced: {${'$'}ref: '#/components/messages/OrderPlaced'}}
            operations:
              placeOrder:
                action: receive
                channel: {${'$'}ref: '#/channels/orders'}
                messages: [{${'$'}ref: '#/channels/orders/messages/PlaceOrder'}]
                reply:
                  channel: {${'$'}ref: '#/channels/replies'}
                  messages: [{${'$'}ref: '#/channels/replies/messages/OrderPlaced'}]
        """)

        // Topics come from the channel address, not the channel key, so the exchanges use
        // orders.v1 rather than orders. The reply payload prints as a map, and first pairs with
        // done while second pairs with held.
        assertThat(exchanges.map { listOf(it.operation.messageExample?.name, it.operation.topic, it.replyOperation?.messageExample?.value?.payload.toString(), it.replyOperation?.topic) })
            .containsExactly(listOf("first", "orders.v1", "{status=done}", "orders.v1.reply"), listOf("second", "orders.v1", "{status=held}", "orders.v1.reply"))
    }
}
