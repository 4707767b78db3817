// Stand-in for Google Cloud Pub/Sub: a gRPC server on loopback (Publisher: CreateTopic, ListTopics, Publish; Subscriber: CreateSubscription, StreamingPull, Acknowledge, ModifyAckDeadline) with in-memory topics and subscriptions.
package standin

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import com.google.pubsub.v1.AcknowledgeRequest
import com.google.pubsub.v1.ListTopicsRequest
import com.google.pubsub.v1.ListTopicsResponse
import com.google.pubsub.v1.ModifyAckDeadlineRequest
import com.google.pubsub.v1.PublishRequest
import com.google.pubsub.v1.PublishResponse
import com.google.pubsub.v1.PublisherGrpc
import com.google.pubsub.v1.PubsubMessage
import com.google.pubsub.v1.ReceivedMessage
import com.google.pubsub.v1.StreamingPullRequest
import com.google.pubsub.v1.StreamingPullResponse
import com.google.pubsub.v1.SubscriberGrpc
import com.google.pubsub.v1.Subscription
import com.google.pubsub.v1.Topic
import io.grpc.Server
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.StreamObserver
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class PubSubServer(port: Int = 0) : AutoCloseable {
    private class Sub(val topic: String) {
        val pending = ArrayDeque<PubsubMessage>()
        /**
         * Messages come back only when nacked with deadline 0; unlike real Pub/Sub, a lapsed ack
         * deadline never brings a message back, and nonzero deadline changes are ignored.
         */
        val outstanding = LinkedHashMap<String, PubsubMessage>()
        val streams = mutableListOf<StreamObserver<StreamingPullResponse>>()
    }

    private val lock = Any()
    private val ids = AtomicLong()
    val topics = linkedMapOf<String, Topic>()
    val published = CopyOnWriteArrayList<Pair<String, PubsubMessage>>()
    private val subscriptions = mutableMapOf<String, Sub>()

    private val publisher = object : PublisherGrpc.PublisherImplBase() {
        override fun createTopic(request: Topic, response: StreamObserver<Topic>) = synchronized(lock) {
            if (topics.putIfAbsent(request.name, request) != null) response.onError(Status.ALREADY_EXISTS.withDescription("Topic already exists").asException())
            else response.reply(request)
        }

        override fun listTopics(request: ListTopicsRequest, response: StreamObserver<ListTopicsResponse>) = synchronized(lock) {
            response.reply(ListTopicsResponse.newBuilder().addAllTopics(topics.values.filter { it.name.startsWith("${request.project}/topics/") }).build())
        }

        override fun publish(request: PublishRequest, response: StreamObserver<PublishResponse>) = synchronized(lock) {
            if (request.topic !in topics) return@synchronized response.onError(Status.NOT_FOUND.withDescription("Topic not found").asException())
            val messageIds = request.messagesList.map { message ->
                val stamped = message.toBuilder().setMessageId(ids.incrementAndGet().toString())
                    .setPublishTime(Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000)).build()
                published += request.topic to stamped
                subscriptions.values.filter { it.topic == request.topic }.forEach { it.pending += stamped; deliver(it) }
                stamped.messageId
            }
            response.reply(PublishResponse.newBuilder().addAllMessageIds(messageIds).build())
        }
    }

    private val subscriber = object : SubscriberGrpc.SubscriberImplBase() {
        override fun createSubscription(request: Subscription, response: StreamObserver<Subscription>) = synchronized(lock) {
            when {
                request.topic !in topics -> response.onError(Status.NOT_FOUND.withDescription("Topic not found").asException())
                subscriptions.putIfAbsent(request.name, Sub(request.topic)) != null ->
                    response.onError(Status.ALREADY_EXISTS.withDescription("Subscription already exists").asException())
                else -> response.reply(request)
            }
        }

        override fun acknowledge(request: AcknowledgeRequest, response: StreamObserver<Empty>) = synchronized(lock) {
            // An unknown subscription still gets an empty success here, where real Pub/Sub answers
            // NOT_FOUND; modifyAckDeadline behaves the same way.
            subscriptions[request.subscription]?.let { sub -> request.ackIdsList.forEach { sub.outstanding.remove(it) } }
            response.reply(Empty.getDefaultInstance())
        }

        override fun modifyAckDeadline(request: ModifyAckDeadlineRequest, response: StreamObserver<Empty>) = synchronized(lock) {
            subscriptions[request.subscription]?.let { sub -> if (request.ackDeadlineSeconds == 0) nack(sub, request.ackIdsList) }
            response.reply(Empty.getDefaultInstance())
        }

        override fun streamingPull(response: StreamObserver<StreamingPullResponse>): StreamObserver<StreamingPullRequest> =
            object : StreamObserver<StreamingPullRequest> {
                var sub: Sub? = null

                override fun onNext(request: StreamingPullRequest) = synchronized(lock) {
                    val first = sub == null
                    if (first) {
                        sub = subscriptions[request.subscription]
                            ?: return@synchronized response.onError(Status.NOT_FOUND.withDescription("Subscription not found").asException())
                        sub!!.streams += response
                    }
                    val current = sub!!
                    request.ackIdsList.forEach { current.outstanding.remove(it) }
                    nack(current, request.modifyDeadlineAckIdsList.filterIndexed { i, _ -> request.modifyDeadlineSecondsList.getOrNull(i) == 0 })
                    // A later request with nothing to deliver is the client's keep-alive ping: it gets an empty response.
                    if (!deliver(current) && !first) response.onNext(StreamingPullResponse.getDefaultInstance())
                }

                override fun onError(t: Throwable) = onCompleted()

                override fun onCompleted() = synchronized(lock) { sub?.streams?.remove(response); Unit }
            }
    }

    // A message handed back with deadline 0 is delivered again.
    private fun nack(sub: Sub, ackIds: List<String>) {
        ackIds.mapNotNull { sub.outstanding.remove(it) }.reversed().forEach { sub.pending.addFirst(it) }
        deliver(sub)
    }

    private fun deliver(sub: Sub): Boolean {
        // Every pending message goes in one response to the first open stream, and the client's
        // flow control limits are ignored; real Pub/Sub spreads messages over a subscription's
        // streams and honours those limits.
        val stream = sub.streams.firstOrNull() ?: return false
        if (sub.pending.isEmpty()) return false
        val batch = StreamingPullResponse.newBuilder()
        while (sub.pending.isNotEmpty()) {
            val message = sub.pending.removeFirst()
            val ackId = "ack-${ids.incrementAndGet()}"
            sub.outstanding[ackId] = message
            batch.addReceivedMessages(ReceivedMessage.newBuilder().setAckId(ackId).setMessage(message))
        }
        stream.onNext(batch.build())
        return true
    }

    private fun <T> StreamObserver<T>.reply(value: T) { onNext(value); onCompleted() }

    private val server: Server = NettyServerBuilder.forAddress(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        .addService(publisher).addService(subscriber).build().start()
    val port: Int get() = server.port
    // The form the client's server host takes: a bare host:port, dialled in plaintext.
    val host: String get() = "localhost:$port"

    override fun close() {
        server.shutdownNow().awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)
    }

    companion object {
        // Arguments: <port> [<topic name> ...]: the topics are created at start, in project test-project.
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PubSubServer(args.firstOrNull()?.toInt() ?: 0)
            args.drop(1).map { "projects/test-project/topics/$it" }.forEach { server.topics[it] = Topic.newBuilder().setName(it).build() }
            println("Pub/Sub stand-in listening on ${server.host}")
            Runtime.getRuntime().addShutdownHook(Thread { server.close() })
            Thread.currentThread().join()
        }
    }
}
