/*
 * Holds modifier nodes and the geometry they use. A Dispatcher owns an ordered list of
 * ModifierNodes: dispatch attaches a node, moving it from any previous dispatcher, remove detaches
 * it, key events are offered to key nodes in order, and shape changes redraw the view. Node adds
 * placement, shape, clip, alpha and focus, with geometry derived from its Coordinates. Scope,
 * Shape, Bounds and Geometry turn packed float offsets and sizes into outlines and rectangles.
 * MainThreadHandler posts events to the main looper.
 */
package unnamed

import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View

/**
 * A modifier node. It takes part in a host's events once a [Dispatcher] has dispatched it, until
 * that dispatcher removes it.
 */
abstract class ModifierNode {
    /**
     * Only the module sets this, so it changes only through Dispatcher.dispatch and
     * Dispatcher.remove.
     */
    var dispatcher: Dispatcher? = null
        internal set

    val isAttached: Boolean get() = dispatcher != null
}

/** What a node leaves when it is detached. */
interface NodeHost

/**
 * The nodes of a host in the order they were dispatched to it. Key events are offered to them
 * before the host's own handling; a shape change of one of them redraws [view].
 */
open class Dispatcher(@JvmField val view: View? = null) : NodeHost {
    /**
     * Nodes stay in dispatch order, and key events visit them in that order.
     */
    private val attached = ArrayList<ModifierNode>()

    /** Attaches [node] here (moving it from any other dispatcher); a second dispatch is a no-op. */
    fun dispatch(node: ModifierNode) {
        // Removing the node from its old dispatcher first means it is never in two lists, and that
        // dispatcher's detach callback runs.
        if (node.dispatcher === this) return
        node.dispatcher?.remove(node)
        attached.add(node)
        node.dispatcher = this
    }

    /** Detaches [node]; a node that is [DetachAwareNode] is told. */
    fun remove(node: ModifierNode) {
        // A node that is not in the list is ignored, so onDetach runs at most once per attachment.
        if (!attached.remove(node)) return
        node.dispatcher = null
        (node as? DetachAwareNode)?.onDetach(this)
    }

    /** Offers [event] to the key nodes in order; true when one consumed it. */
    fun dispatchPreKeyEvent(event: KeyEvent): Boolean {
        // The loop walks a copy, so a node may be removed or dispatched during the event. The
        // first node that consumes the event stops the walk.
        for (node in attached.toList()) {
            if (node is KeyInputModifierNode && node.onPreKeyEvent(event)) return true
        }
        return false
    }

    /** A node's shape or clip changed: its outline and drawing are out of date. */
    open fun onShapeChanged() {
        // With no view, a shape change does nothing.
        view?.invalidateOutline()
        view?.invalidate()
    }
}

/**
 * A laid-out modifier node: where it sits ([coordinates]), the shape and clip its layer draws
 * with, and, when it is focusable, the focus owner it belongs to. [id] tells nodes apart for
 * callers that only compare them.
 */
open class Node(@JvmField var id: Any? = null) : ModifierNode() {
    /** The node's box in its layout tree; null while it has not been placed. */
    @JvmField
    var coordinates: Coordinates? = null

    /** The layout element the node belongs to (reported when its scroll position moves). */
    @JvmField
    var layoutElement: Any? = null

    @JvmField
    var shape: Shape = Shape.Rectangle

    @JvmField
    var clip: Boolean = false

    /** Set once a shape block has been applied. */
    @JvmField
    var shapeInitialized: Boolean = false

    @JvmField
    var alpha: Float = 1f

    /** The focus owner this node is a target of, and the target it sits in. */
    @JvmField
    var focusOwner: FocusOwner? = null

    @JvmField
    var focusParent: Node? = null

    /** The dispatcher the node is attached to; it must be attached. */
    val host: Dispatcher
        get() = dispatcher ?: throw IllegalStateException("Node is not attached")

    /**
     * The node itself serves as its attach state.
     */
    fun attachState(): ModifierNode = this

    /** Whole-pixel size, packed as two ints; zero while not placed. */
    val measuredSize: Long get() = coordinates?.size ?: 0L

    /** [offset] (packed floats, in this node) as an offset from the root. */
    fun localToRoot(offset: Long): Long = coordinates?.localToRoot(offset) ?: offset

    /** The node's box in root coordinates. */
    fun boundsInRoot(): Bounds = Geometry.boundsOf(localToRoot(0L), CoroutineScopes.toSize(measuredSize))

    /**
     * Only an alpha of exactly 0 counts as transparent.
     */
    fun isTransparent(): Boolean = alpha == 0f

    /** Takes focus in its focus owner; false when it belongs to none. */
    fun requestFocus(): Boolean = focusOwner?.requestFocus(this) ?: false

    companion object {
        /** The scope shape blocks run in (ActionRunner), shared by all nodes. */
        @JvmField
        val sharedScope = Scope()
    }
}

/** Where a shape block sets a layer's shape and clip, and the outline made from them. */
class Scope {
    @JvmField
    var shape: Shape = Shape.Rectangle

    @JvmField
    var clip: Boolean = false

    /** Packed float size the outline is made for. */
    @JvmField
    var size: Long = 0L

    @JvmField
    var layoutDirection: LayoutDirection = LayoutDirection.Ltr

    @JvmField
    var density: Density = Density(1f)

    @JvmField
    var outline: Outline? = null
}

/** A shape: the outline it has at a size. */
interface Shape {
    /** The outline for a packed float [size] (width high, height low). */
    fun createOutline(size: Long, layoutDirection: LayoutDirection, density: Density): Outline

    /** A rectangle with corners of [radiusDp]. */
    data class Rounded(val radiusDp: Float) : Shape {
        /**
         * The outline runs from the origin to the truncated width and height of the packed size,
         * with the radius converted from dp through density. Rectangle is this with radius 0.
         */
        override fun createOutline(size: Long, layoutDirection: LayoutDirection, density: Density): Outline =
            Outline().apply {
                setRoundRect(
                    0, 0, Velocity2D.getX(size).toInt(), Velocity2D.getY(size).toInt(), density.toPx(radiusDp)
                )
            }
    }

    companion object {
        @JvmField
        val Rectangle: Shape = Rounded(0f)
    }
}

/** A rectangle in pixels. */
data class Bounds(@JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float) {
    /** These bounds moved by a packed float [offset]. */
    fun translate(offset: Long): Bounds {
        // For example, (0, 0, 10, 10) moved by (5, 2) gives (5, 2, 15, 12).
        val dx = Velocity2D.getX(offset)
        val dy = Velocity2D.getY(offset)
        return Bounds(left + dx, top + dy, right + dx, bottom + dy)
    }
}

object Geometry {
    /** The bounds at a packed float [offset] with a packed float [size]. */
    @JvmStatic
    fun boundsOf(offset: Long, size: Long): Bounds {
        // For example, offset (10, 20) with size (30, 40) gives Bounds(10, 20, 40, 60).
        val x = Velocity2D.getX(offset)
        val y = Velocity2D.getY(offset)
        return Bounds(x, y, x + Velocity2D.getX(size), y + Velocity2D.getY(size))
    }
}

/** Something that happened, of [type], with an optional [value]. */
class Event(@JvmField val type: Int, @JvmField val value: Any? = null) {
    override fun toString(): String = "Event($type, $value)"
}

/** Takes the events posted to it, on the main thread, through [onEvent]. */
class MainThreadHandler(@JvmField val onEvent: (Event) -> Unit) {
    /**
     * Bound to the main looper, so posts from any thread run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    fun post(event: Event) {
        // Each event is wrapped in an ActionRunner of kind 4 with this handler and run later, not
        // inside post.
        main.post { ActionRunner(4, this, event).invoke() }
    }
}
