/*
 * Turns touch events into a queue of drag steps. Each step holds the movement since the previous
 * event, packed into one Long by Velocity2D. GestureInput.onTouch measures each move against the
 * last seen position and sends it to an unbounded channel. A consumer drains the channel with
 * pollEvent without suspending. DragAxis reads one axis out of a packed offset, and
 * AxisVelocityTracker keeps up to 20 recent per-axis movements in a ring buffer.
 */
package unnamed

import android.view.MotionEvent
import kotlinx.coroutines.channels.Channel

/**
 * One drag step: [offset] is the movement as a packed pair of floats (x in the high 32 bits, y in
 * the low 32), [uptime] when it happened (ms).
 */
class DragEvent(@JvmField val uptime: Long, @JvmField val offset: Long) {
    val x: Float
        get() = Velocity2D.getX(offset)

    val y: Float
        get() = Velocity2D.getY(offset)

    /** Both steps as one: the movements add up, the time is the later one. */
    operator fun plus(other: DragEvent): DragEvent =
        DragEvent(maxOf(uptime, other.uptime), Velocity2D.pack(x + other.x, y + other.y))
}

/**
 * The axis a drag acts on: [project] takes the movement along it from a packed offset, [orient]
 * turns it into the direction the content moves ([reverse] flips it).
 */
class DragAxis(@JvmField val vertical: Boolean, @JvmField val reverse: Boolean = false) {
    /**
     * For example, a packed offset of (3, -7) gives -7 on a vertical axis and 3 on a horizontal
     * one.
     */
    fun project(offset: Long): Float = if (vertical) Velocity2D.getY(offset) else Velocity2D.getX(offset)

    /**
     * With reverse set, a projected 5 becomes -5.
     */
    fun orient(value: Float): Float = if (reverse) -value else value
}

/** Keeps the recent movements along one axis: each data point is the distance moved since the previous one. */
class AxisVelocityTracker {
    /**
     * Ring buffer of 20 slots; times and values share an index, and head marks the newest.
     */
    private val times = LongArray(HISTORY)
    private val values = FloatArray(HISTORY)
    private var count = 0
    private var head = 0

    /** Records a movement of [value] at [timeMillis]. */
    fun addDataPoint(timeMillis: Long, value: Float) {
        // Head moves before the write, so the first point after construction lands in slot 1, and
        // after slot 19 it wraps to slot 0, overwriting the oldest entry.
        head = (head + 1) % HISTORY
        times[head] = timeMillis
        values[head] = value
        if (count < HISTORY) count++
    }

    fun reset() {
        // Only the count is zeroed; head and the stored values stay, and later points overwrite
        // them.
        count = 0
    }

    private companion object {
        const val HISTORY = 20
    }
}

/**
 * The drag input of one view: touch moves are queued in [eventQueue] as [DragEvent]s and their
 * positions fed to [velocityTracker] as they are consumed.
 */
class GestureInput {
    /**
     * Unlimited capacity means trySend does not fail for lack of room, so no move is dropped while
     * the consumer lags.
     */
    @JvmField
    val eventQueue: Channel<DragEvent> = Channel(Channel.UNLIMITED)

    @JvmField
    val velocityTracker: Tracker = Tracker()

    private var lastX = 0f
    private var lastY = 0f

    /** Queues the movement of [event] since the previous one (a down starts a new drag). */
    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            // A down clears both trackers and queues nothing; its position still becomes the base
            // for the first move's delta.
            MotionEvent.ACTION_DOWN -> {
                velocityTracker.xTracker.reset()
                velocityTracker.yTracker.reset()
            }
            // The delta is measured from the previous event of any kind, e.g. a down at (10, 20)
            // then a move at (13, 18) queues (3, -2).
            MotionEvent.ACTION_MOVE -> eventQueue.trySend(
                DragEvent(event.eventTime, Velocity2D.pack(event.x - lastX, event.y - lastY))
            )
        }
        // Updated for every action, including up and cancel, so the next down starts from a fresh
        // base.
        lastX = event.x
        lastY = event.y
    }

    /** The two axes' trackers. */
    class Tracker {
        @JvmField
        val xTracker = AxisVelocityTracker()

        @JvmField
        val yTracker = AxisVelocityTracker()
    }

    companion object {
        /** The next queued event, or null when none is waiting. */
        @JvmStatic
        fun pollEvent(queue: Channel<DragEvent>): DragEvent? = queue.tryReceive().getOrNull()
    }
}
