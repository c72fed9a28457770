/*
 * Holds a list's scroll position, its running prefetch and its remeasure hook, and queues pointer
 * events for a coroutine. Position keeps the first visible index and its offset in IntState values
 * that any thread can read. PointerInputNode copies each event into an unlimited channel, and
 * awaitPointerEvent hands them out in order.
 */
package unnamed

import android.view.MotionEvent
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** An int that can be read and replaced from any thread. */
class IntState(initialValue: Int) {
    /**
     * Volatile, so each read sees the latest write; a read followed by a write is not atomic.
     */
    @Volatile
    private var current = initialValue

    fun getIntValue(): Int = current

    fun setIntValue(value: Int) {
        current = value
    }
}

/** The receiver of a scroll; a list is scrolled only from inside one. */
interface ScrollScope

/** Where a list is scrolled to, the prefetch running for it, and the hook that lays it out again. */
class ListScrollState {
    @JvmField
    val scrollPosition = Position()

    @JvmField
    val prefetchState = Prefetch()

    /** Set once the list is attached to its layout. */
    @JvmField
    var remeasurement: Remeasurement? = null

    /** The first visible item and its offset; [lastKnownKey] is the key that item had at the last layout. */
    class Position {
        @JvmField
        val indexState = IntState(0)

        @JvmField
        val offsetState = IntState(0)

        @JvmField
        var lastKnownKey: Any? = null

        fun requestPosition(index: Int, offset: Int) {
            // A negative index throws before either state changes. Index and offset are written
            // separately, so another thread can briefly see one without the other.
            require(index >= 0) { "Index should be non-negative ($index)" }
            indexState.setIntValue(index)
            offsetState.setIntValue(offset)
        }
    }

    /** The prefetch of items beyond the visible ones, while one runs. */
    class Prefetch {
        @JvmField
        var current: Job? = null

        /**
         * Does nothing when no job runs, and current keeps the cancelled job.
         */
        fun cancel() {
            current?.cancel()
        }
    }

    fun interface Remeasurement {
        fun forceRemeasure()
    }
}

/**
 * Runs its [pointerInputHandler] over itself; the handler takes the events given to
 * [dispatchPointerEvent] in order through [awaitPointerEvent].
 */
class PointerInputNode(@JvmField var pointerInputHandler: PointerInputEventHandler) {
    private val events = Channel<MotionEvent>(Channel.UNLIMITED)

    fun dispatchPointerEvent(event: MotionEvent) {
        // The event is copied because the caller may recycle it after dispatch. An unlimited
        // channel never refuses a send for lack of room.
        events.trySend(MotionEvent.obtain(event))
    }

    /**
     * Suspends until an event arrives and returns them first in, first out.
     */
    suspend fun awaitPointerEvent(): MotionEvent = events.receive()
}
