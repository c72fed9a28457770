/*
 * Queues input events and hands them one by one to an EventTarget. post wraps each event with its
 * post uptime and offers it to an unlimited channel. start launches the loop body,
 * ServerActionLambda, at most once while its job is active. target is volatile, so it can be
 * swapped while the loop runs. dispatch is the static step that delivers one event.
 */
package unnamed

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Something that takes input events. */
fun interface EventTarget {
    fun dispatch(event: Any?)
}

/** An input event waiting in an [InputEventLoop], with the uptime it was posted at. */
class QueuedEvent(@JvmField val event: Any?, @JvmField val uptimeMillis: Long = SystemClock.uptimeMillis())

/**
 * Queues input events and hands them, in order, to the [target] current when the loop began
 * waiting for each. The loop is [ServerActionLambda] case 9; [activeJob] is its job while it runs.
 */
class InputEventLoop(@Volatile @JvmField var target: EventTarget) {
    /**
     * Unlimited, so post fails only once the channel is closed.
     */
    @JvmField
    val channel = Channel<QueuedEvent>(Channel.UNLIMITED)

    @Volatile
    @JvmField
    var activeJob: Job? = null

    /** Queues [event] for the loop. */
    fun post(event: Any?): Boolean = channel.trySend(QueuedEvent(event)).isSuccess

    /** Starts the loop on [scope] unless it already runs; it ends with the scope. */
    fun start(scope: CoroutineScope): Job {
        // A running loop is returned as it is, so calling start twice does not consume the queue
        // twice.
        activeJob?.takeIf { it.isActive }?.let { return it }
        val body = ServerActionLambda(this, null)
        // Launched lazily so activeJob is assigned before the body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) { SuspendIntrinsics.invokeBlock(body, this) }
        activeJob = job
        job.start()
        return job
    }

    companion object {
        @JvmStatic
        fun dispatch(
            loop: InputEventLoop,
            target: EventTarget,
            event: QueuedEvent,
            continuation: kotlin.coroutines.Continuation<Any?>,
        ): Any? {
            // Calls the target on the current thread and returns Unit, so this step never
            // suspends.
            target.dispatch(event.event)
            return Unit
        }
    }
}
