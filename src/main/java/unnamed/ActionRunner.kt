/*
 * Runs one of several zero-argument actions chosen by the integer kind, casting receiver and
 * argument to the types that branch needs. Kinds 0 and 1 forward key and motion events, and kinds
 * 4 and 5 forward an event or a modifier node. Kind 2 compares scroll-range values with the last
 * ones seen, refreshes tracked bounds and records the new values. Kind 3 resolves bounds. Any
 * other kind runs a shape block on the shared Node.sharedScope and copies its shape and clip onto
 * a node.
 */
package unnamed

import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.Unit
import kotlin.jvm.internal.Lambda

/**
 * The receiver and argument must match what the kind's branch casts them to, or invoke throws
 * ClassCastException.
 */
class ActionRunner(val kind: Int, val receiver: Any?, val argument: Any?) :
    Lambda<Any?>(0),
    Function0<Any?> {
    override fun invoke(): Any? {
        when (kind) {
            0 ->
                return KeyEventHandler
                    .handleKeyEvent(
                        receiver as KeyEventHandler,
                        argument as KeyEvent,
                    )
            1 ->
                return KeyEventHandler
                    .handleMotionEvent(
                        receiver as KeyEventHandler,
                        argument as MotionEvent,
                    )
            // A delta is the current range value minus the last recorded one, for example last 10
            // and now 25 gives 15. A missing range or a missing last value counts as zero, so the
            // first observation never triggers a refresh.
            2 -> {
                val owner = argument as NodeOwner
                val state = receiver as ScrollObservation
                val primaryRange = state.primaryRange
                val secondaryRange = state.secondaryRange
                val lastPrimary = state.lastPrimaryValue
                val lastSecondary = state.lastSecondaryValue
                val primaryDelta =
                    if (primaryRange != null && lastPrimary != null) {
                        (primaryRange.value.invoke() as Number).toFloat() - lastPrimary.toFloat()
                    } else {
                        0.0F
                    }
                val secondaryDelta =
                    if (secondaryRange != null && lastSecondary != null) {
                        (secondaryRange.value.invoke() as Number).toFloat() - lastSecondary.toFloat()
                    } else {
                        0.0F
                    }
                // Tracked bounds, invalidation and layout notification happen only when at least
                // one axis actually moved.
                if (primaryDelta != 0.0F || secondaryDelta != 0.0F) {
                    val virtualId = owner.mapNodeId(state.nodeId)
                    val primaryTracked = owner.currentNodes().get(owner.primaryTrackedId) as NodeInfo?
                    if (primaryTracked != null) {
                        // An IllegalStateException from boundsOf is swallowed, so the earlier
                        // screen bounds stay in place.
                        try {
                            val info = owner.primaryTrackedInfo
                            if (info != null) info.nodeInfo.setBoundsInScreen(owner.boundsOf(primaryTracked))
                        } catch (e: IllegalStateException) {
                            // Bounds are not available at the moment; leave them unchanged.
                        }
                    }
                    val secondaryTracked = owner.currentNodes().get(owner.secondaryTrackedId) as NodeInfo?
                    if (secondaryTracked != null) {
                        try {
                            val info =
                                owner.secondaryTrackedInfo
                            if (info != null) info.nodeInfo.setBoundsInScreen(owner.boundsOf(secondaryTracked))
                        } catch (e: IllegalStateException) {
                            // Bounds are not available at the moment; leave them unchanged.
                        }
                    }
                    owner.view.invalidate()
                    // The changed node is looked up by its mapped virtual id. The ranges are
                    // stored and the layout is reported only if that node has a layout element.
                    val changed = owner.currentNodes().get(virtualId) as NodeInfo?
                    if (changed != null) {
                        val node = changed.node
                        if (node != null) {
                            val layoutElement = node.layoutElement
                            if (layoutElement != null) {
                                if (primaryRange != null) owner.primaryRanges.put(virtualId, primaryRange)
                                if (secondaryRange != null) owner.secondaryRanges.put(virtualId, secondaryRange)
                                owner.onLayoutChanged(layoutElement)
                            }
                        }
                    }
                }
                // The ranges are read again and stored even when nothing moved, so the next call
                // measures its change from this point.
                if (primaryRange != null) state.lastPrimaryValue = primaryRange.value.invoke() as Float?
                if (secondaryRange != null) state.lastSecondaryValue = secondaryRange.value.invoke() as Float?
                return Unit
            }
            // A non-null result from the optional supplier wins. Otherwise the bounds come from
            // the node's measured size at origin 0L, or null when the node is detached. The
            // argument must be a non-null Node.
            3 -> {
                val function = receiver as Function0<*>?
                var bounds: Bounds? = null
                if (function != null) {
                    bounds = function.invoke() as Bounds?
                    if (bounds != null) return bounds
                }
                var node: Node? = argument as Node
                if (!node!!.attachState().isAttached) node = null
                bounds =
                    if (node != null) {
                        Geometry.boundsOf(
                            0L,
                            CoroutineScopes.toSize(node.measuredSize),
                        )
                    } else {
                        null
                    }
                return bounds
            }
            4 -> {
                (receiver as MainThreadHandler).onEvent.invoke(argument as Event)
                return Unit
            }
            5 -> {
                (receiver as Dispatcher).dispatch(argument as ModifierNode)
                return Unit
            }
        }
        // This fallback covers any kind outside 0 to 5. The receiver block fills the shared scope,
        // and the node then takes its shape and clip from that scope.
        val function = receiver as Function1<Scope, Unit>
        val scope = Node.sharedScope
        function.invoke(scope)
        val node = argument as Node
        val sameShape = node.shape == scope.shape
        val oldClip = node.clip
        val clip = scope.clip
        val clipChanged = if (oldClip != clip) 1 else 0
        if (!sameShape || clipChanged != 0) {
            node.shape = scope.shape
            node.clip = clip
            // The host hears about the change only after the first run, and only if the clip flag
            // flipped or the shape changed while clipping is on. A shape change with clip off
            // updates the node silently.
            if (node.shapeInitialized && (clipChanged != 0 || clip && !sameShape)) node.host.onShapeChanged()
        }
        // This is set after the check, so the very first run never notifies the host.
        node.shapeInitialized = true
        // The outline is rebuilt on every call from the scope's shape, size, layout direction and
        // density.
        scope.outline = scope.shape.createOutline(scope.size, scope.layoutDirection, scope.density)
        return Unit
    }
}
