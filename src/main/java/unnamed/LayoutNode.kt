/*
 * Keeps a layout node's layout requests and lays it out again when its owner asks. A request sets
 * a pending flag and tells the owner, and a request while one is pending is dropped unless forced.
 * Detaching keeps the flags, and the next attach replays them to the new owner. layout sets a
 * LayoutState while the outer coordinator places children, then resets it and clears that pass's
 * flag and alignment-line dirtiness. Alignment lines of either pass mark themselves dirty and ask
 * the parent for the matching relayout.
 */
package unnamed

enum class LayoutState { Idle, Measuring, LookaheadMeasuring, LayingOut, LookaheadLayingOut }

/**
 * A node of the layout tree. Its coordinators (the first one made for it is the outer one) measure
 * and place it; [requestRelayout] queues it with its [owner], which lays it out again on the
 * owner view's next layout pass.
 */
class LayoutNode {
    /**
     * Only attach and detach change it.
     */
    var owner: OwnerView? = null
        private set

    val isAttached: Boolean get() = owner != null

    @JvmField
    val layoutDelegate = Delegate(this)

    var outerCoordinator: Coordinator? = null
        internal set

    /** The node whose coordinator this node's outer coordinator hangs from. */
    val parent: LayoutNode? get() = outerCoordinator?.parentCoordinator?.layoutNode

    var layoutPending = false
        private set

    var lookaheadLayoutPending = false
        private set

    fun attach(owner: OwnerView) {
        this.owner = owner
        // Requests made while detached reach the new owner.
        if (layoutPending) owner.onRequestRelayout(this, false)
        if (lookaheadLayoutPending) owner.onRequestRelayout(this, true)
    }

    fun detach() {
        // The pending flags survive, so a later attach replays them.
        owner = null
    }

    /** Asks for a layout pass; a pending one is enough unless [forceRequest]. */
    fun requestRelayout(forceRequest: Boolean) {
        // A second unforced request while one is pending returns before the owner is told, so the
        // owner hears once per pass.
        if (layoutPending && !forceRequest) return
        layoutPending = true
        // While detached only the flag is set; attach replays it.
        owner?.onRequestRelayout(this, false)
    }

    /** Asks for a lookahead layout pass; a pending one is enough unless [forceRequest]. */
    fun requestLookaheadRelayout(forceRequest: Boolean) {
        if (lookaheadLayoutPending && !forceRequest) return
        lookaheadLayoutPending = true
        owner?.onRequestRelayout(this, true)
    }

    /** Places this node's children again, with the layout state set while it runs. */
    fun layout(lookahead: Boolean) {
        val delegate = layoutDelegate
        delegate.layoutState = if (lookahead) LayoutState.LookaheadLayingOut else LayoutState.LayingOut
        // The finally block resets the state and the flags even when placeChildren throws.
        try {
            outerCoordinator?.placeChildren()
        } finally {
            delegate.layoutState = LayoutState.Idle
            if (lookahead) {
                lookaheadLayoutPending = false
                // A node with no lookahead delegate has no lookahead lines to clear.
                delegate.lookaheadPassDelegate?.alignmentLines?.dirty = false
            } else {
                layoutPending = false
                delegate.measurePassDelegate.alignmentLines.dirty = false
            }
        }
    }

    class Delegate(node: LayoutNode) {
        @JvmField
        var layoutState: LayoutState = LayoutState.Idle

        @JvmField
        val measurePassDelegate = MeasurePassDelegate(node)

        /** Set while the node takes part in a lookahead pass. */
        @JvmField
        var lookaheadPassDelegate: LookaheadPassDelegate? = null
    }

    class MeasurePassDelegate(private val node: LayoutNode) {
        /**
         * These are the main-pass lines, so a change asks the parent for an ordinary relayout.
         */
        @JvmField
        val alignmentLines = AlignmentLines(node, false)

        /** Whose alignment lines the lookahead pass keeps, if the node has one. */
        fun lookaheadAlignmentLinesOwner(): LookaheadPassDelegate? = node.layoutDelegate.lookaheadPassDelegate
    }

    /** The alignment lines a node gives its parent; a change lays the parent out again. */
    class AlignmentLines(private val node: LayoutNode, private val lookahead: Boolean) {
        var dirty = false

        /**
         * A node with no parent is only marked dirty. The parent's request is unforced, so a
         * parent already pending is not queued again.
         */
        fun onAlignmentsChanged() {
            dirty = true
            val parent = node.parent ?: return
            if (lookahead) parent.requestLookaheadRelayout(false) else parent.requestRelayout(false)
        }
    }
}

/** The lookahead pass of a node, with the alignment lines it reports. */
class LookaheadPassDelegate(node: LayoutNode) {
    @JvmField
    var alignmentLines: LayoutNode.AlignmentLines? = LayoutNode.AlignmentLines(node, true)
}
