/*
 * Hosts nodes in an Android view: it routes input and moves focus among them, and supplies inset
 * rulers and autofill structure. KeyEventHandler offers each key event to its dispatcher first and
 * otherwise hands it, or a motion event, to an ActionRunner; the companion functions reach the
 * FrameLayout's own dispatch. FocusOwner keeps targets in the order they were added and finds the
 * next one by direction. RulersNodeBlock kind 0 is shaped as the callback focusSearch hands its
 * find to, and it records the direction when focus moves. Kind 1 measures the window's system-bar
 * insets against a node's position. Keys packs key codes so they can be compared as longs.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewStructure
import android.view.WindowInsets
import android.widget.FrameLayout

/**
 * The view that hosts nodes: key events go first to its key nodes (the nodes dispatched to
 * [dispatcher]), then to the view itself; its [focusOwner] moves focus among focus targets; the
 * autofill framework gets the semantics tree under [semanticsRoot].
 */
open class KeyEventHandler(context: Context) : FrameLayout(context) {
    val view: View get() = this

    /**
     * A single owner for the view's lifetime; every target's focusOwner is compared by identity
     * against it.
     */
    val focusOwner: FocusOwner = FocusOwner()

    /** The focused area of an embedded view that had focus, in this view; null when none. */
    var embeddedViewFocusRect: Bounds? = null

    /**
     * The dispatcher is built over this view and is asked before any other key handling.
     */
    val dispatcher = Dispatcher(this)

    var semanticsRoot: LayoutTreeNode? = null

    val autofillState = AutofillState()

    /**
     * The view must be able to hold focus, since Android routes key events to the focused view.
     */
    init {
        isFocusable = true
    }

    /**
     * A true result from the pre-key step ends the dispatch, so the view's own handling never sees
     * a consumed event.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (dispatcher.dispatchPreKeyEvent(event)) return true
        return ActionRunner(0, this, event).invoke() as Boolean
    }

    /**
     * Motion events have no pre-key step and go straight to the runner.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        ActionRunner(1, this, event).invoke() as Boolean

    /** One virtual child per child of [semanticsRoot], each filled from its semantics. */
    override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
        // With no semantics root, or no autofill id on either the structure or the view, no
        // virtual children are added.
        val root = semanticsRoot ?: return
        val rootId = structure.autofillId ?: autofillId ?: return
        val children = root.children()
        // addChildCount returns the index of the first new child. A structure already holding 2
        // children with a root of 3 children fills indexes 2, 3 and 4.
        var index = structure.addChildCount(children.size)
        for (child in children) {
            // Every child gets the root id as its parent, along with the shared autofillState so
            // callbacks registered by semantics id can run.
            SemanticsAutofillPopulator.populateAutofillStructure(
                structure.newChild(index++), child, rootId, context.packageName, autofillState
            )
        }
    }

    /**
     * Private wrappers that let the companion statics call the FrameLayout's dispatch from outside
     * the overriding methods.
     */
    private fun superDispatchKeyEvent(event: KeyEvent): Boolean = super.dispatchKeyEvent(event)

    private fun superDispatchGenericMotionEvent(event: MotionEvent): Boolean =
        super.dispatchGenericMotionEvent(event)

    companion object {
        /** The view's own key handling, after its nodes passed on [event]. */
        @JvmStatic
        fun handleKeyEvent(handler: KeyEventHandler, event: KeyEvent): Boolean =
            handler.superDispatchKeyEvent(event)

        @JvmStatic
        fun handleMotionEvent(handler: KeyEventHandler, event: MotionEvent): Boolean =
            handler.superDispatchGenericMotionEvent(event)
    }
}

/** A focus direction: 1 next, 2 previous, 3 left, 4 right, 5 up, 6 down, 7 enter, 8 exit. */
data class FocusDirection(@JvmField val value: Int)

/**
 * The focus owner of a host: its focus targets in focus order and the one [focused].
 */
class FocusOwner {
    /**
     * The list order is the focus order that next and previous walk through.
     */
    val targets = ArrayList<Node>()

    var focused: Node? = null
        private set

    /** The direction of the last move that found a target. */
    var lastMove: Int = 0

    /**
     * A target this owner already holds is skipped, so add never lists it twice. The target's
     * focusOwner is then pointed here, and that is what requestFocus checks.
     */
    fun add(target: Node) {
        if (target.focusOwner === this) return
        targets.add(target)
        target.focusOwner = this
    }

    /** Focuses [target]; false when it is not one of this owner's targets. */
    fun requestFocus(target: Node): Boolean {
        // Ownership is judged by the target's focusOwner, not by membership in targets.
        if (target.focusOwner !== this) return false
        focused = target
        return true
    }

    fun clearFocus() {
        focused = null
    }

    /**
     * Looks for the target in [direction] from the focused one ([rect] when nothing is focused)
     * and hands it to [onFound], whose answer is returned; false when there is no such target.
     */
    fun focusSearch(direction: Int, rect: Bounds?, onFound: Function1<Any?, Any?>): Boolean? {
        // With no target found the result is false, and onFound never runs.
        val found = search(direction, rect) ?: return false
        return onFound(found) as Boolean?
    }

    /** Wraps around: focus starts again from the first target (the last one going back). */
    fun wrapFocus(direction: Int): Boolean {
        // Focus is cleared first, so an empty targets list leaves nothing focused and returns
        // false.
        clearFocus()
        // Only direction 2 (previous) starts from the last target; every other direction starts
        // from the first.
        val target = (if (direction == 2) targets.lastOrNull() else targets.firstOrNull()) ?: return false
        lastMove = direction
        return requestFocus(target)
    }

    private fun search(direction: Int, rect: Bounds?): Node? {
        val current = focused
        return when (direction) {
            // Past either end getOrNull gives null, so the search fails. A focused node missing
            // from targets has index -1, so next picks the first target and previous finds none.
            1 -> if (current == null) targets.firstOrNull() else targets.getOrNull(targets.indexOf(current) + 1)
            2 -> if (current == null) targets.lastOrNull() else targets.getOrNull(targets.indexOf(current) - 1)
            3, 4, 5, 6 -> {
                // Measures from the focused node's bounds, else from rect; with neither, the first
                // target is taken.
                val from = current?.boundsInRoot() ?: rect ?: return targets.firstOrNull()
                nearest(direction, from, current)
            }
            // Enter looks for the first target whose focusParent is the focused node, and it finds
            // none when nothing is focused.
            7 -> targets.firstOrNull { current != null && it.focusParent === current }
            8 -> current?.focusParent
            else -> null
        }
    }

    /** The target beyond [from] in [direction] closest to it, the gap weighing most. */
    private fun nearest(direction: Int, from: Bounds, current: Node?): Node? {
        // Ties keep the earlier target in list order, since only a strictly lower score replaces
        // best.
        var best: Node? = null
        var bestScore = Float.MAX_VALUE
        for (target in targets) {
            if (target === current) continue
            val b = target.boundsInRoot()
            // The gap is positive when the target lies wholly beyond from in the direction. For
            // left, that means its right edge is at or left of from's left edge.
            val gap = when (direction) {
                3 -> from.left - b.right
                4 -> b.left - from.right
                5 -> from.top - b.bottom
                else -> b.top - from.bottom
            }
            // Overlapping targets, and those behind, are skipped; a gap of exactly 0 (touching) is
            // allowed.
            if (gap < 0f) continue
            val offAxis = if (direction == 3 || direction == 4) {
                (b.top + b.bottom) / 2f - (from.top + from.bottom) / 2f
            } else {
                (b.left + b.right) / 2f - (from.left + from.right) / 2f
            }
            // Moving right from (0,0,10,10), a target at left 20 in the same row scores 13·10² =
            // 1300. One at left 12 whose centre sits 30 lower scores 13·2² + 30² = 952 and wins.
            val score = 13f * gap * gap + offAxis * offAxis
            if (score < bestScore) {
                bestScore = score
                best = target
            }
        }
        return best
    }
}

/** Key codes as keys: the code in the high 32 bits. */
object KeyCodes {
    /**
     * The low 32 bits stay zero; a code of 3, for example, becomes 12884901888.
     */
    @JvmStatic
    fun toKey(keyCode: Int): Long = keyCode.toLong() shl 32
}

/** The keys that move focus. */
object Keys {
    /**
     * Each key is built with toKey, so it compares equal to any key made from the same code.
     */
    @JvmField val Back: Long = KeyCodes.toKey(KeyEvent.KEYCODE_BACK)
    @JvmField val NavigatePrevious: Long = KeyCodes.toKey(KeyEvent.KEYCODE_NAVIGATE_PREVIOUS)
    @JvmField val NavigateNext: Long = KeyCodes.toKey(KeyEvent.KEYCODE_NAVIGATE_NEXT)
    @JvmField val DirectionUp: Long = KeyCodes.toKey(KeyEvent.KEYCODE_DPAD_UP)
    @JvmField val DirectionDown: Long = KeyCodes.toKey(KeyEvent.KEYCODE_DPAD_DOWN)
    @JvmField val DirectionLeft: Long = KeyCodes.toKey(KeyEvent.KEYCODE_DPAD_LEFT)
    @JvmField val DirectionRight: Long = KeyCodes.toKey(KeyEvent.KEYCODE_DPAD_RIGHT)
    @JvmField val DirectionCenter: Long = KeyCodes.toKey(KeyEvent.KEYCODE_DPAD_CENTER)
    @JvmField val Tab: Long = KeyCodes.toKey(KeyEvent.KEYCODE_TAB)
    @JvmField val Enter: Long = KeyCodes.toKey(KeyEvent.KEYCODE_ENTER)
    @JvmField val Escape: Long = KeyCodes.toKey(KeyEvent.KEYCODE_ESCAPE)
    @JvmField val PageUp: Long = KeyCodes.toKey(KeyEvent.KEYCODE_PAGE_UP)
    @JvmField val PageDown: Long = KeyCodes.toKey(KeyEvent.KEYCODE_PAGE_DOWN)
    @JvmField val NumPadEnter: Long = KeyCodes.toKey(KeyEvent.KEYCODE_NUMPAD_ENTER)

    /** Whether two keys are the same. */
    @JvmStatic
    fun equal(key: Long, other: Long): Boolean = key == other
}

/** The rulers a [WindowInsetsRulersNode] provides: the edges of the window's system-bar insets. */
object InsetsRulers {
    /**
     * One ruler per window edge; kind 1 of RulersNodeBlock provides all four.
     */
    @JvmField val Left = TrackedKey("WindowInsetsLeft")
    @JvmField val Top = TrackedKey("WindowInsetsTop")
    @JvmField val Right = TrackedKey("WindowInsetsRight")
    @JvmField val Bottom = TrackedKey("WindowInsetsBottom")
}

/**
 * Kind 0: gives focus to the target a focus search found ([target] is the direction it was found
 * in). Kind 1: the ruler block of a [WindowInsetsRulersNode] ([target]): provides the inset edges,
 * relative to the measured node, to an [ObservedRulerBlock].
 */
class RulersNodeBlock(@JvmField val kind: Int, @JvmField val target: Any?) : Function1<Any?, Any?> {
    @Suppress("DEPRECATION")
    override fun invoke(p1: Any?): Any? {
        // Kind 0 reports whether node.requestFocus succeeded, and it records the direction only on
        // success and only when the node has a focus owner.
        if (kind == 0) {
            val node = p1 as Node
            val moved = node.requestFocus()
            if (moved) node.focusOwner?.lastMove = (target as FocusDirection).value
            return moved
        }
        val scope = p1 as ObservedRulerBlock
        val host = (target as WindowInsetsRulersNode).owner
        // Before the view is attached rootWindowInsets is null, and all four insets stay 0.
        val insets = host.rootWindowInsets
        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
        if (insets != null) {
            // API 30 and above reads the system-bar insets by type. Older versions read the
            // deprecated system-window insets, which is why the warning is suppressed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars())
                left = bars.left
                top = bars.top
                right = bars.right
                bottom = bars.bottom
            } else {
                left = insets.systemWindowInsetLeft
                top = insets.systemWindowInsetTop
                right = insets.systemWindowInsetRight
                bottom = insets.systemWindowInsetBottom
            }
        }
        val root = host.rootView
        val x = PackedOffset.x(scope.position).toFloat()
        val y = PackedOffset.y(scope.position).toFloat()
        // Edges are given relative to the node. With a top inset of 63 and the node at y 100, Top
        // is 63 - 100 = -37. With a root width of 1080, no right inset and x 40, Right is 1040.
        scope.provide(InsetsRulers.Left, left - x)
        scope.provide(InsetsRulers.Top, top - y)
        scope.provide(InsetsRulers.Right, root.width - right - x)
        scope.provide(InsetsRulers.Bottom, root.height - bottom - y)
        return Unit
    }
}

/** Placement block (kind 0): places [placeable] at the top left of the wrapper it runs for. */
class PlacementBlock(@JvmField val placeable: MeasuredChild, @JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        // The offset is always (0,0), so the child sits at the top left of its wrapper.
        placeable.place(0, 0)
        return Unit
    }
}

/** The scope a layout node measures in: the [MeasureScope] of the wrapper being measured. */
class NodeMeasureScope(private val scope: MeasureScope) {
    /** The result of a measurement of [width] by [height]; see [MeasureScope.createMeasureResult]. */
    @Suppress("UNCHECKED_CAST")
    fun layout(
        width: Int,
        height: Int,
        alignmentLines: Map<*, Int>,
        rulers: Function1<*, *>?,
        placement: Function1<*, *>
    ): MeasureResult = scope.createMeasureResult(width, height, alignmentLines as Map<AlignmentLine, Int>, rulers, placement)
}

/** The child a layout node measures: [child], measured by [policy] under the given constraints. */
class Measurable(private val child: Coordinator, private val policy: (MeasureScope, Long) -> MeasureResult) {
    /**
     * The child measures through policy with the given constraints. The returned MeasuredChild
     * then reads its size from the same child.
     */
    fun measure(constraints: Long): MeasuredChild {
        child.measure { scope -> policy(scope, constraints) }
        return MeasuredChild(child)
    }
}

/** A measured child: [width], [height]; [place] puts it where its parent says. */
class MeasuredChild(private val child: Coordinator) {
    /**
     * measuredSize is packed, with the width in x and the height in y.
     */
    val width: Int get() = PackedOffset.x(child.measuredSize)

    val height: Int get() = PackedOffset.y(child.measuredSize)

    /**
     * The two coordinates are packed into one offset before the child is placed.
     */
    fun place(x: Int, y: Int) {
        child.placeAt(PackedOffset.pack(x, y))
    }
}

/** A node that reports a name for traces. */
interface TraceAwareNode {
    val traceName: String
}

/** A node that measures its child. */
interface LayoutModifierNode {
    fun measure(scope: NodeMeasureScope, measurable: Measurable, constraints: Long): MeasureResult
}

/** A node told when it is detached. */
interface DetachAwareNode {
    fun onDetach(scope: NodeHost)
}

/** A node that brings a part of [node] into view: [boundsProvider] gives that part, in the node. */
interface BringIntoViewModifierNode {
    suspend fun requestBringIntoView(node: Node, boundsProvider: ActionRunner)
}

/** A node offered key events before the host handles them. */
interface KeyInputModifierNode {
    /** True when the event was consumed. */
    fun onPreKeyEvent(keyEvent: KeyEvent): Boolean
}
