/*
 * Turns a rewarded ad delivery into suspend calls. The reward count sits in a one-shot deferred
 * that awaitValue waits on, and completion events queue in an unbounded channel that next reads in
 * order.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

/** Posted when a rewarded delivery ends: the payload's hash, the reward count and the payload. */
data class CompletionEvent(val payloadHash: Int, val count: Int, val payload: Any?)

/**
 * A rewarded load as suspend code sees it: the reward count is pending until [grant] settles it,
 * and [events] carries what the delivery posts.
 */
class SuspendAdLoader {
    private val reward = CompletableDeferred<Int>()

    @JvmField
    val events = EventQueue()

    /**
     * Only the first grant sets the count and returns true; later grants return false and change
     * nothing.
     */
    fun grant(count: Int): Boolean = reward.complete(count)

    fun pendingCount(): PendingCount = PendingCount(reward)

    class PendingCount(private val value: CompletableDeferred<Int>) {
        suspend fun awaitValue(): Any? = value.await()
    }

    class EventQueue {
        private val channel = Channel<CompletionEvent>(Channel.UNLIMITED)

        fun post(event: CompletionEvent) {
            channel.trySend(event)
        }

        suspend fun next(): CompletionEvent = channel.receive()
    }
}
