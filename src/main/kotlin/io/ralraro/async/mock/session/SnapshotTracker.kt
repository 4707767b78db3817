/*
 * Measures, per channel, how many messages have arrived since a snapshot point and checks that
 * number against an expected count. beginSnapshot stores each channel's current message count as
 * its baseline. Later calls read the message list again through the supplier, count messages per
 * topic and subtract the baseline. The snapshot map is shared state guarded by synchronizing on
 * it, while counting happens outside the lock.
 */
package io.ralraro.async.mock.session

import io.ralraro.async.message.MessageValue
import io.ralraro.async.mock.model.ChannelDeltaVerificationResult
import io.ralraro.async.mock.model.SnapshotVerificationResult
import io.ralraro.async.constants.newLine

class SnapshotTracker(private val messagesSupplier: () -> List<MessageValue>) {
    /**
     * Keyed by channel name, so there is one snapshot per channel; starting a new snapshot for a
     * channel replaces the old one.
     */
    private val activeSnapshots: MutableMap<String, TrackedSnapshot> = mutableMapOf()

    /**
     * Returns the baseline for each distinct channel, with 0 for channels that have no messages
     * yet. Every snapshot starts with an expected delta of 0.
     */
    fun beginSnapshot(channels: List<String>): Map<String, Int> {
        val currentCounts = countCurrentMessages()
        synchronized(activeSnapshots) {
            channels.distinct().forEach { channel ->
                activeSnapshots[channel] = TrackedSnapshot(
                    channel = channel,
                    expectedDeltaCount = 0,
                    baselineMessageCount = currentCounts[channel] ?: 0
                )
            }
        }
        return channels.distinct().associateWith { channel -> currentCounts[channel] ?: 0 }
    }

    fun collectDeltaCounts(channels: List<String>): Map<String, Int> {
        // An empty list selects every active snapshot, and a named channel with no snapshot throws
        // NoSuchElementException.
        return computeDeltas(channels).associate { it.channel to it.actualDeltaCount }
    }

    /**
     * Succeeds only when no active snapshot has a mismatch, so it also succeeds when there are no
     * snapshots.
     */
    fun verify(): SnapshotVerificationResult = toVerificationResult(computeDeltas())

    // Messages received so far on each channel with an active snapshot
    fun currentCounts(): Map<String, Int> {
        val currentCounts = countCurrentMessages()
        return synchronized(activeSnapshots) {
            activeSnapshots.values.associate { it.channel to (currentCounts[it.channel] ?: 0) }
        }
    }

    private fun computeDeltas(channels: List<String> = emptyList()): List<ChannelDeltaVerificationResult> {
        val currentCounts = countCurrentMessages()
        return selectSnapshots(channels)
            .map { snapshot -> buildResult(snapshot, currentCounts) }
    }

    private fun countCurrentMessages(): Map<String, Int> {
        // Messages are grouped by topic, and these topic names are matched against channel names.
        return messagesSupplier().groupingBy { it.topic }.eachCount()
    }

    private fun describeMismatch(snapshot: TrackedSnapshot, currentCounts: Map<String, Int>): String? {
        val actualDelta = actualDelta(snapshot, currentCounts)
        return if (actualDelta == snapshot.expectedDeltaCount) null
        else "Expected ${snapshot.expectedDeltaCount} on channel ${snapshot.channel} but received $actualDelta.${newLine}Refer to Message Count Report to verify the message counts on different channels."
    }

    private fun buildResult(
        snapshot: TrackedSnapshot,
        currentCounts: Map<String, Int>
    ): ChannelDeltaVerificationResult {
        // For example, a baseline of 3 with 5 messages now gives a delta of 2, which is a mismatch
        // against an expected 0. The delta goes negative if the supplied list shrinks.
        val actualDelta = actualDelta(snapshot, currentCounts)
        val errors = listOfNotNull(describeMismatch(snapshot, currentCounts))
        return ChannelDeltaVerificationResult(
            success = errors.isEmpty(),
            channel = snapshot.channel,
            expectedDeltaCount = snapshot.expectedDeltaCount,
            actualDeltaCount = actualDelta,
            errors = errors
        )
    }

    // Messages received on the channel since its snapshot began
    private fun actualDelta(snapshot: TrackedSnapshot, currentCounts: Map<String, Int>): Int =
        (currentCounts[snapshot.channel] ?: 0) - snapshot.baselineMessageCount

    private fun selectSnapshots(channels: List<String>): List<TrackedSnapshot> {
        return synchronized(activeSnapshots) {
            if (channels.isEmpty()) activeSnapshots.values.toList()
            else channels.map { channel ->
                activeSnapshots[channel] ?: throw NoSuchElementException("No active snapshot found for channel '$channel'")
            }
        }
    }

    private fun toVerificationResult(results: List<ChannelDeltaVerificationResult>): SnapshotVerificationResult {
        val errors = results.flatMap { it.errors }
        return if (errors.isEmpty()) {
            SnapshotVerificationResult(true)
        } else {
            SnapshotVerificationResult(false, errors = errors)
        }
    }

    private data class TrackedSnapshot(
        val channel: String,
        val expectedDeltaCount: Int,
        val baselineMessageCount: Int
    )
}
