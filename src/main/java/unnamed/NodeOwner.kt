/*
 * Keeps the accessibility state of one host view: semantics nodes by id, two tracked nodes with
 * their node info, scroll ranges per node and the layout elements not yet reported. boundsOf turns
 * a node's root-relative bounds into screen coordinates by adding the view's own screen position.
 * onLayoutChanged queues an element, then tries to send one subtree content-change event for the
 * whole view; the queue empties only when that event is accepted.
 */
package unnamed

import android.graphics.Rect
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

/** A node of the semantics tree as accessibility sees it: the layout [node] behind it, if any. */
interface NodeInfo {
    /**
     * Null when no layout node stands behind this entry; boundsOf treats that the same as a
     * detached node.
     */
    val node: Node?
}

/** A scroll position: [value] reads its current offset. */
class AxisRange(@JvmField val value: () -> Float)

/** The accessibility node info given out for a tracked node. */
class TrackedNodeInfo(@JvmField val nodeInfo: AccessibilityNodeInfo)

/**
 * The scroll positions of the node [nodeId] that accessibility follows (ActionRunner kind 2), and
 * the values they had the last time they were looked at.
 */
class ScrollObservation(
    @JvmField val nodeId: Int,
    @JvmField val primaryRange: AxisRange?,
    @JvmField val secondaryRange: AxisRange?
) {
    @JvmField
    var lastPrimaryValue: Float? = null

    @JvmField
    var lastSecondaryValue: Float? = null
}

/**
 * The accessibility side of [view]: the current semantics nodes by virtual id (the root under
 * [AccessibilityNodeProvider.HOST_VIEW_ID]), the two tracked nodes (accessibility focus first,
 * input focus second) whose on-screen bounds follow scrolling, and the scroll ranges last seen per
 * node.
 */
open class NodeOwner(@JvmField val view: View) {
    /** The semantics id of the root node. */
    @JvmField
    var rootId: Int = 0

    @JvmField
    val nodes = HashMap<Int, NodeInfo>()

    /**
     * Starts at Int.MIN_VALUE, before any node has been tracked.
     */
    @JvmField
    var primaryTrackedId: Int = Int.MIN_VALUE

    @JvmField
    var primaryTrackedInfo: TrackedNodeInfo? = null

    @JvmField
    var secondaryTrackedId: Int = Int.MIN_VALUE

    @JvmField
    var secondaryTrackedInfo: TrackedNodeInfo? = null

    @JvmField
    val primaryRanges = HashMap<Int, AxisRange>()

    @JvmField
    val secondaryRanges = HashMap<Int, AxisRange>()

    /** Layout elements whose subtree changed and that were not yet reported to accessibility. */
    @JvmField
    val changedSubtrees = LinkedHashSet<Any?>()

    /**
     * Returns the live map, not a copy, so later changes to nodes show through.
     */
    fun currentNodes(): Map<Int, NodeInfo> = nodes

    /** The virtual view id of semantics node [id]. */
    fun mapNodeId(id: Int): Int = if (id == rootId) AccessibilityNodeProvider.HOST_VIEW_ID else id

    /** Where [info]'s node is on screen; throws IllegalStateException while it is not attached. */
    fun boundsOf(info: NodeInfo): Rect {
        val node = info.node
        if (node == null || !node.isAttached) throw IllegalStateException("Node is not attached")
        val bounds = node.boundsInRoot()
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Example: the view at (100, 200) on screen and root bounds with left 10.7 and top 5.2
        // give a rect starting at (110, 205), since toInt truncates each edge.
        return Rect(
            location[0] + bounds.left.toInt(),
            location[1] + bounds.top.toInt(),
            location[0] + bounds.right.toInt(),
            location[1] + bounds.bottom.toInt()
        )
    }

    /** [element]'s subtree moved: accessibility is told its content changed. */
    fun onLayoutChanged(element: Any?) {
        // Added before the checks below, so an element stays queued while accessibility is off or
        // the view has no parent.
        changedSubtrees.add(element)
        val manager = view.context.getSystemService(AccessibilityManager::class.java)
        val parent = view.parent
        if (manager == null || !manager.isEnabled || parent == null) return
        val event = AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        event.contentChangeTypes = AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE
        event.setSource(view)
        // Only an accepted event clears the set, and it then drops every queued element, not just
        // this one.
        if (parent.requestSendAccessibilityEvent(view, event)) changedSubtrees.clear()
    }
}
