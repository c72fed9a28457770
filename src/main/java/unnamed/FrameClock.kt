/*
 * Lets coroutines wait for display frames. FrameClock is a coroutine context element found under
 * its Key. ChoreographerState queues frame callbacks under a lock, and its single dispatchCallback
 * runs a snapshot of that queue on each frame. FrameCallback resumes a waiting continuation with
 * the result of its frame block. Disposer withdraws the wait of a cancelled continuation, either
 * from the queue or from the choreographer.
 */
package unnamed

import android.view.Choreographer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation

/** A clock that runs work on the next frame; found in a coroutine context under [Key]. */
interface FrameClock : CoroutineContext.Element {
    /**
     * Always the companion key, so coroutineContext[FrameClock] finds any implementation.
     */
    override val key: CoroutineContext.Key<*>
        get() = Key

    /** Suspends until the next frame and returns what [onFrame] makes of its time. */
    suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R

    /** [withFrameNanos] for a body that passes its own continuation. */
    fun awaitFrame(onFrame: (Long) -> Any?, continuation: Continuation): Any? =
        SuspendCalls.call(continuation) { withFrameNanos(onFrame) }

    companion object Key : CoroutineContext.Key<FrameClock>
}

/**
 * The frame callbacks waiting on one [Choreographer]: they are queued under [lock], and one
 * [dispatchCallback] per frame runs everything queued so far.
 */
class ChoreographerState(@JvmField val frameChoreographer: Choreographer) {
    @JvmField
    val lock = Any()

    @JvmField
    val pendingFrameCallbacks = ArrayList<Choreographer.FrameCallback>()

    /**
     * Cleared under the lock as a dispatch starts, so the next queued callback sees that no frame
     * is pending.
     */
    @JvmField
    var frameScheduled = false

    @JvmField
    val dispatchCallback = Choreographer.FrameCallback { frameTimeNanos ->
        val due = synchronized(lock) {
            frameScheduled = false
            // Callbacks are copied and the queue cleared inside the lock, but they run outside it.
            // So a callback may queue another without blocking, and anything queued during the run
            // waits for the next frame.
            ArrayList(pendingFrameCallbacks).also { pendingFrameCallbacks.clear() }
        }
        for (callback in due) callback.doFrame(frameTimeNanos)
    }
}

/** Resumes [continuation] with what [onFrame] returns for the frame time, or with what it throws. */
class FrameCallback<R>(
    @JvmField val continuation: CancellableContinuation<R>,
    @JvmField val clock: ChoreographerFrameDispatcher,
    @JvmField val onFrame: (Long) -> R,
) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // runCatching turns an exception thrown by onFrame into a failed resume instead of letting
        // it escape the frame.
        continuation.resumeWith(runCatching { onFrame(frameTimeNanos) })
    }
}

/**
 * Withdraws a cancelled frame wait: kind 0 takes [callback] out of a [ChoreographerState]'s queue,
 * kind 1 removes it from a [ChoreographerFrameDispatcher]'s own choreographer.
 */
class Disposer(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val callback: Choreographer.FrameCallback,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (kind == 0) {
            val state = target as ChoreographerState
            // Uses the same lock as the dispatch, so the removal never overlaps the snapshot being
            // taken.
            synchronized(state.lock) { state.pendingFrameCallbacks.remove(callback) }
        } else {
            (target as ChoreographerFrameDispatcher).choreographer.removeFrameCallback(callback)
        }
    }
}

/** A frame callback for a plain wait for the next frame; [kind] names the wait it serves. */
class FrameBlock(@JvmField val kind: Int) : (Long) -> Unit {
    /**
     * The frame time is ignored; only being woken by the frame matters.
     */
    override fun invoke(frameTimeNanos: Long) = Unit
}
