/*
 * Hosts a layout tree in an Android view: nodes queue relayout requests, the view's layout pass
 * works through the queue in order, and drawing goes to the root's outer coordinator.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * The Android view that hosts a layout tree: it lays out the nodes that asked for it on its own
 * layout pass, draws the tree from [root], and observes the state reads of ruler blocks.
 */
class OwnerView(context: Context) : View(context) {
    /** Null turns read observation off. */
    var snapshotObserver: SnapshotObserver? = SnapshotObserver()

    var root: LayoutNode? = null
        set(value) {
            // The old root is detached before the new one is attached and asked to relayout.
            field?.detach()
            field = value
            if (value != null) {
                value.attach(this)
                value.requestRelayout(false)
            }
        }

    private val pending = ArrayDeque<Pair<LayoutNode, Boolean>>()

    init {
        // Without this, a plain View skips onDraw.
        setWillNotDraw(false)
    }

    fun onRequestRelayout(node: LayoutNode, lookahead: Boolean) {
        pending.addLast(node to lookahead)
        // requestLayout makes the view's next layout pass run measureAndLayout through onLayout.
        requestLayout()
    }

    /** Lays out every node that asked for it, including those that ask while this runs. */
    fun measureAndLayout() {
        while (true) {
            val (node, lookahead) = pending.removeFirstOrNull() ?: return
            // Nodes that have left this owner since asking are skipped.
            if (node.owner === this) node.layout(lookahead)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        measureAndLayout()
    }

    override fun onDraw(canvas: Canvas) {
        root?.outerCoordinator?.drawHandler?.invoke(canvas)
    }

    class SnapshotObserver {
        @JvmField
        val observer = MutableValueState.ReadObserver()
    }
}
