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

    val focusOwner: uo0 = uo0()

    /** The focused area of an embedded view that had focus, in this view; null when none. */
    var embeddedViewFocusRect: Result2? = null

    val dispatcher = Dispatcher(this)

    var semanticsRoot: LayoutTreeNode? = null

    val autofillState = AutofillState()

    init {
        isFocusable = true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (dispatcher.dispatchPreKeyEvent(event)) return true
        return ActionRunner(0, this, event).invoke() as Boolean
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        ActionRunner(1, this, event).invoke() as Boolean

    /** One virtual child per child of [semanticsRoot], each filled from its semantics. */
    override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
        val root = semanticsRoot ?: return
        val rootId = structure.autofillId ?: autofillId ?: return
        val children = root.children()
        var index = structure.addChildCount(children.size)
        for (child in children) {
            SemanticsAutofillPopulator.populateAutofillStructure(
                structure.newChild(index++), child, rootId, context.packageName, autofillState
            )
        }
    }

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
data class ko0(@JvmField val a: Int)

/**
 * The focus owner of a host: its focus targets in focus order and the one [focused].
 */
class uo0 {
    val targets = ArrayList<Node>()

    var focused: Node? = null
        private set

    /** The direction of the last move that found a target. */
    var lastMove: Int = 0

    fun add(target: Node) {
        if (target.focusOwner === this) return
        targets.add(target)
        target.focusOwner = this
    }

    /** Focuses [target]; false when it is not one of this owner's targets. */
    fun requestFocus(target: Node): Boolean {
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
    fun e(direction: Int, rect: Result2?, onFound: Function1<Any?, Any?>): Boolean? {
        val found = search(direction, rect) ?: return false
        return onFound(found) as Boolean?
    }

    /** Wraps around: focus starts again from the first target (the last one going back). */
    fun g(direction: Int): Boolean {
        clearFocus()
        val target = (if (direction == 2) targets.lastOrNull() else targets.firstOrNull()) ?: return false
        lastMove = direction
        return requestFocus(target)
    }

    private fun search(direction: Int, rect: Result2?): Node? {
        val current = focused
        return when (direction) {
            1 -> if (current == null) targets.firstOrNull() else targets.getOrNull(targets.indexOf(current) + 1)
            2 -> if (current == null) targets.lastOrNull() else targets.getOrNull(targets.indexOf(current) - 1)
            3, 4, 5, 6 -> {
                val from = current?.boundsInRoot() ?: rect ?: return targets.firstOrNull()
                nearest(direction, from, current)
            }
            7 -> targets.firstOrNull { current != null && it.focusParent === current }
            8 -> current?.focusParent
            else -> null
        }
    }

    /** The target beyond [from] in [direction] closest to it, the gap weighing most. */
    private fun nearest(direction: Int, from: Bounds, current: Node?): Node? {
        var best: Node? = null
        var bestScore = Float.MAX_VALUE
        for (target in targets) {
            if (target === current) continue
            val b = target.boundsInRoot()
            val gap = when (direction) {
                3 -> from.a - b.c
                4 -> b.a - from.c
                5 -> from.b - b.d
                else -> b.b - from.d
            }
            if (gap < 0f) continue
            val offAxis = if (direction == 3 || direction == 4) {
                (b.b + b.d) / 2f - (from.b + from.d) / 2f
            } else {
                (b.a + b.c) / 2f - (from.a + from.c) / 2f
            }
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
object w60 {
    @JvmStatic
    fun g(keyCode: Int): Long = keyCode.toLong() shl 32
}

/** The keys that move focus. */
object m61 {
    @JvmField val a: Long = w60.g(KeyEvent.KEYCODE_BACK)
    @JvmField val b: Long = w60.g(KeyEvent.KEYCODE_NAVIGATE_PREVIOUS)
    @JvmField val c: Long = w60.g(KeyEvent.KEYCODE_NAVIGATE_NEXT)
    @JvmField val d: Long = w60.g(KeyEvent.KEYCODE_DPAD_UP)
    @JvmField val e: Long = w60.g(KeyEvent.KEYCODE_DPAD_DOWN)
    @JvmField val f: Long = w60.g(KeyEvent.KEYCODE_DPAD_LEFT)
    @JvmField val g: Long = w60.g(KeyEvent.KEYCODE_DPAD_RIGHT)
    @JvmField val h: Long = w60.g(KeyEvent.KEYCODE_DPAD_CENTER)
    @JvmField val i: Long = w60.g(KeyEvent.KEYCODE_TAB)
    @JvmField val k: Long = w60.g(KeyEvent.KEYCODE_ENTER)
    @JvmField val l: Long = w60.g(KeyEvent.KEYCODE_ESCAPE)
    @JvmField val m: Long = w60.g(KeyEvent.KEYCODE_PAGE_UP)
    @JvmField val n: Long = w60.g(KeyEvent.KEYCODE_PAGE_DOWN)
    @JvmField val o: Long = w60.g(KeyEvent.KEYCODE_NUMPAD_ENTER)

    /** Whether two keys are the same. */
    @JvmStatic
    fun a(key: Long, other: Long): Boolean = key == other
}

/** The rulers a [WindowInsetsRulersNode] provides: the edges of the window's system-bar insets. */
object InsetsRulers {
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
class a7(@JvmField val kind: Int, @JvmField val target: Any?) : Function1<Any?, Any?> {
    @Suppress("DEPRECATION")
    override fun invoke(p1: Any?): Any? {
        if (kind == 0) {
            val node = p1 as Node
            val moved = node.requestFocus()
            if (moved) node.focusOwner?.lastMove = (target as ko0).a
            return moved
        }
        val scope = p1 as ObservedRulerBlock
        val host = (target as WindowInsetsRulersNode).owner
        val insets = host.rootWindowInsets
        var left = 0
        var top = 0
        var right = 0
        var bottom = 0
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= 30) {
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
        scope.provide(InsetsRulers.Left, left - x)
        scope.provide(InsetsRulers.Top, top - y)
        scope.provide(InsetsRulers.Right, root.width - right - x)
        scope.provide(InsetsRulers.Bottom, root.height - bottom - y)
        return Unit
    }
}

/** Placement block (kind 0): places [placeable] at the top left of the wrapper it runs for. */
class z6(@JvmField val placeable: ox1, @JvmField val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        placeable.place(0, 0)
        return Unit
    }
}

typealias lh1 = MeasureResult

/** The scope a layout node measures in: the [MeasureScope] of the wrapper being measured. */
class mh1(private val scope: MeasureScope) {
    /** The result of a measurement of [width] by [height]; see [MeasureScope.createMeasureResult]. */
    @Suppress("UNCHECKED_CAST")
    fun X(
        width: Int,
        height: Int,
        alignmentLines: Map<*, Int>,
        rulers: Function1<*, *>?,
        placement: Function1<*, *>
    ): lh1 = scope.createMeasureResult(width, height, alignmentLines as Map<AlignmentLine, Int>, rulers, placement)
}

/** The child a layout node measures: [child], measured by [policy] under the given constraints. */
class fh1(private val child: Coordinator, private val policy: (MeasureScope, Long) -> MeasureResult) {
    fun B(constraints: Long): ox1 {
        child.measure { scope -> policy(scope, constraints) }
        return ox1(child)
    }
}

/** A measured child: width [d], height [e]; [place] puts it where its parent says. */
class ox1(private val child: Coordinator) {
    val d: Int get() = PackedOffset.x(child.measuredSize)

    val e: Int get() = PackedOffset.y(child.measuredSize)

    fun place(x: Int, y: Int) {
        child.placeAt(PackedOffset.pack(x, y))
    }
}

/** A node that reports a name for traces. */
interface wn {
    val traceName: String
}

/** A node that measures its child. */
interface fg2 {
    fun measure(scope: mh1, measurable: fh1, constraints: Long): lh1
}

/** A node told when it is detached. */
interface o61 {
    fun onDetach(scope: pg2)
}

/** A node that brings a part of [node] into view: [f] gives that part, in the node. */
interface p71 {
    suspend fun requestBringIntoView(node: Node, f: ActionRunner)
}

/** A node offered key events before the host handles them. */
interface kx2 {
    /** True when the event was consumed. */
    fun onPreKeyEvent(keyEvent: KeyEvent): Boolean
}
