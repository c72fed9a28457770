package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

/** Posted when a rewarded delivery ends: the payload's hash, the reward count and the payload. */
data class CompletionEvent(val payloadHash: Int, val count: Int, val payload: Any?)

/**
 * A rewarded load as suspend code sees it: the reward count is pending until [grant] (or [fail])
 * settles it, and [events] carries what the delivery posts.
 */
class SuspendAdLoader {
    private val reward = CompletableDeferred<Int>()

    @JvmField
    val events = EventQueue()

    fun grant(count: Int): Boolean = reward.complete(count)

    fun fail(cause: Throwable): Boolean = reward.completeExceptionally(cause)

    fun pendingCount(): PendingCount = PendingCount(reward)

    class PendingCount(private val value: CompletableDeferred<Int>) {
        suspend fun awaitValue(): Any? = value.await()
    }

    class EventQueue {
        private val channel = Channel<CompletionEvent>(Channel.UNLIMITED)

        val flow: kotlinx.coroutines.flow.Flow<CompletionEvent> = channel.receiveAsFlow()

        fun post(event: CompletionEvent) {
            channel.trySend(event)
        }

        suspend fun next(): CompletionEvent = channel.receive()
    }
}
