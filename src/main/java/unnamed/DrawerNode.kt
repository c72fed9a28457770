/*
 * Drives a drawer's offset from pointer drags. onDrag projects a packed delta onto the axis, flips
 * it by direction and reverse, clamps it into the origin range and returns the part actually
 * applied. Each node reports the start and end of its drag to an InteractionScope, so a shared
 * scope knows whether any drag is running. reconfigure must run, or axis must be set, before the
 * first onDrag, because axis is lateinit.
 */
package unnamed

/** Element of a node chain: makes its node and brings an existing node up to date. */
abstract class NodeElement<N> {
    abstract fun create(): N

    abstract fun update(node: N)
}

/** Which way the drawer opens along its axis. */
enum class SwipeDirection(val sign: Float) {
    Forward(1f),
    Backward(-1f),
}

/** The two resting offsets of a drawer; every drag stays between them. */
data class OriginSpec(val closed: Float, val open: Float) {
    /**
     * Uses minOf and maxOf so open may lie below closed. For example, closed 0 and open -300 give
     * the range -300..0, and clamp(-400) is -300.
     */
    fun clamp(offset: Float): Float = offset.coerceIn(minOf(closed, open), maxOf(closed, open))
}

/** How a released drawer settles: the fling speed (pixels per second) that decides its way. */
data class MotionSpec(val velocityThreshold: Float = 400f)

/** Counts the drags in progress of the nodes that report to it. */
class InteractionScope {
    var activeDrags = 0
        private set

    val isDragged: Boolean get() = activeDrags > 0

    fun dragStarted() {
        activeDrags++
    }

    fun dragStopped() {
        // Never goes below zero, even on unbalanced stop calls.
        if (activeDrags > 0) activeDrags--
    }
}

/**
 * Turns drags into the drawer's [offset]: a drag delta is projected on [axis], signed
 * by [direction] and [reverse], and kept inside [origin].
 */
internal class DrawerNode {
    var direction: SwipeDirection = SwipeDirection.Forward
    lateinit var axis: DragAxis
    var enabled: Boolean = true
    var origin: OriginSpec? = null
    var scope: InteractionScope? = null
    var reverse: Boolean = false
    var spec: MotionSpec? = null

    var offset: Float = 0f
        private set

    var isDragging: Boolean = false
        private set

    /** Applies a packed pointer delta; returns the part that moved the drawer. */
    fun onDrag(delta: Long): Float {
        if (!enabled) return 0f
        if (!isDragging) {
            isDragging = true
            scope?.dragStarted()
        }
        // Backward and reverse each flip the sign, so using both together restores the projected
        // sign.
        var amount = axis.orient(axis.project(delta)) * direction.sign
        if (reverse) amount = -amount
        val target = origin?.clamp(offset + amount) ?: (offset + amount)
        // Only the applied part is returned. For example, offset 250 with range 0..300 and an
        // amount of 100 gives target 300 and returns 50, leaving the other 50 for the caller.
        val consumed = target - offset
        offset = target
        return consumed
    }

    fun reconfigure(
        origin: OriginSpec?,
        scope: InteractionScope?,
        axis: DragAxis,
        spec: MotionSpec?,
        direction: SwipeDirection,
        reverse: Boolean,
        enabled: Boolean
    ) {
        // A drag reported to the old scope, or one that can no longer go on, ends here.
        if (isDragging && (scope !== this.scope || !enabled || axis !== this.axis)) endDrag()
        // These assignments come after the drag is ended, so dragStopped reaches the old scope
        // that received dragStarted.
        this.origin = origin
        this.scope = scope
        this.axis = axis
        this.spec = spec
        this.direction = direction
        this.reverse = reverse
        this.enabled = enabled
        // Re-clamps so the offset stays inside a changed range. For example, offset 300 with a new
        // open of 200 becomes 200.
        if (origin != null) offset = origin.clamp(offset)
    }

    private fun endDrag() {
        isDragging = false
        scope?.dragStopped()
    }
}

object HashUtil {
    /** Adds [flag]'s hash to [hash] and multiplies by [multiplier]: one step of a field hash. */
    @JvmStatic
    fun mixBoolean(hash: Int, multiplier: Int, flag: Boolean): Int = (hash + flag.hashCode()) * multiplier
}
