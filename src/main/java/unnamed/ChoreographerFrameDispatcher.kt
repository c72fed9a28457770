/*
 * Implements FrameClock by suspending the caller until a frame arrives, then running onFrame
 * through a FrameCallback that wraps the continuation. When the shared ChoreographerState uses
 * this same choreographer, callbacks are batched into its pending list under its lock. Otherwise
 * each callback is posted to the choreographer on its own. Either way a Disposer is registered so
 * that cancellation removes the callback.
 */
package unnamed

import android.view.Choreographer
import kotlinx.coroutines.suspendCancellableCoroutine

class ChoreographerFrameDispatcher(
    val choreographer: Choreographer,
    val frameCallbacks: ChoreographerState,
) : FrameClock {
    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
        suspendCancellableCoroutine { continuation ->
            val callback =
                FrameCallback(
                    continuation,
                    this@ChoreographerFrameDispatcher,
                    onFrame,
                )
            with(frameCallbacks) {
                if (frameChoreographer == choreographer) {
                    synchronized(lock) {
                        pendingFrameCallbacks.add(callback)
                        // The flag keeps dispatchCallback from being posted twice. Callbacks
                        // queued before the frame join the post that is already pending.
                        if (!frameScheduled) {
                            frameScheduled = true
                            frameChoreographer.postFrameCallback(dispatchCallback)
                        }
                    }
                    continuation.invokeOnCancellation(Disposer(0, this, callback))
                } else {
                    choreographer.postFrameCallback(callback)
                    continuation.invokeOnCancellation(Disposer(1, this@ChoreographerFrameDispatcher, callback))
                }
            }
        }
}
