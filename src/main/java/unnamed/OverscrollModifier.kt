/*
 * Draws a view's overscroll edge effects and follows which pointer drives them. draw rotates and
 * shifts the canvas so each effect lies along its edge, draws it, and keeps asking for redraws
 * while any effect still runs. The two subclasses differ only in how far each effect sits from its
 * edge. HandlerNode forwards touch events to a handler, and EdgeEffectOverscrollHandler is a
 * handler that only updates the tracked pointer id.
 */
package unnamed

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect

/** What an overscroll is to the nodes that draw it and feed it pointers. */
internal interface OverscrollController

/**
 * Draws the edge effects of [overscroll] over a box of [EdgeEffectSet.effectSize], each turned to
 * its edge, and holds the pointer node that tracks the pointer over it.
 */
internal abstract class OverscrollModifier(
    @JvmField val pointerNode: HandlerNode,
    @JvmField val overscroll: EdgeEffectOverscroll,
    @JvmField val effects: EdgeEffectSet,
) {
    /** Space between the box and the effect of each edge, in pixels. */
    protected abstract fun padding(): PaddingValues

    /** Draws the running effects; returns true, after asking for a redraw, while any still runs. */
    fun draw(canvas: Canvas): Boolean {
        // Read so that a reader observing this draw hears of the next invalidation.
        overscroll.invalidateTrigger.getValue()
        val width = PackedOffset.x(effects.effectSize).toFloat()
        val height = PackedOffset.y(effects.effectSize).toFloat()
        val pad = padding()
        var running = false
        // drawEdge comes before || so every edge is drawn even once running is already true.
        running = drawEdge(canvas, effects.topEffect, 0f, 0f, pad.top) || running
        // After a 180° turn, shifting by (-width, -height) puts the origin at the box's
        // bottom-right corner, so the effect lies along the bottom edge.
        running = drawEdge(canvas, effects.bottomEffect, 180f, -width, -height + pad.bottom) || running
        // A 270° turn with a shift of -height puts the origin at the bottom-left corner, with the
        // effect running up the left edge.
        running = drawEdge(canvas, effects.leftEffect, 270f, -height, pad.start) || running
        // A 90° turn with a shift of -width puts the origin at the top-right corner, with the
        // effect running down the right edge.
        running = drawEdge(canvas, effects.rightEffect, 90f, 0f, -width + pad.end) || running
        if (running) overscroll.invalidate()
        return running
    }

    private fun drawEdge(canvas: Canvas, effect: EdgeEffect?, degrees: Float, dx: Float, dy: Float): Boolean {
        if (effect == null || effect.isFinished) return false
        val saved = canvas.save()
        canvas.rotate(degrees)
        canvas.translate(dx, dy)
        val running = effect.draw(canvas)
        // Restoring undoes this edge's rotation and shift, so the next edge starts from the same
        // matrix.
        canvas.restoreToCount(saved)
        return running
    }
}

/** From API 31: stretch effects drawn right at the edges. */
internal class Api31OverscrollModifier(
    pointerNode: HandlerNode,
    overscroll: EdgeEffectOverscroll,
    effects: EdgeEffectSet,
) : OverscrollModifier(pointerNode, overscroll, effects) {
    override fun padding(): PaddingValues = NO_PADDING

    private companion object {
        val NO_PADDING = PaddingValues(0f, 0f, 0f, 0f)
    }
}

/** Before API 31: glow effects, set in from the edges by the configuration's draw padding. */
internal class LegacyOverscrollModifier(
    pointerNode: HandlerNode,
    overscroll: EdgeEffectOverscroll,
    effects: EdgeEffectSet,
    @JvmField val config: OverscrollConfiguration,
) : OverscrollModifier(pointerNode, overscroll, effects) {
    override fun padding(): PaddingValues = config.drawPadding
}

/**
 * Pointer input node: hands a view's touch events to [handler]; [key1] and [key2] name what the
 * handler depends on.
 */
class HandlerNode(
    @JvmField val key1: Any?,
    @JvmField val key2: Any?,
    @JvmField val handler: (MotionEvent) -> Boolean,
) : View.OnTouchListener {
    /**
     * Passes on the handler's result as whether the touch was consumed.
     */
    override fun onTouch(view: View?, event: MotionEvent): Boolean = handler(event)
}

/** Keeps [EdgeEffectOverscroll.trackedId] on the pointer that drives the overscroll. */
internal class EdgeEffectOverscrollHandler(private val overscroll: EdgeEffectOverscroll) : (MotionEvent) -> Boolean {
    override fun invoke(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> overscroll.trackedId = event.getPointerId(0).toLong()
            MotionEvent.ACTION_POINTER_UP -> {
                // When the tracked pointer lifts, another one still down takes over.
                if (event.getPointerId(event.actionIndex).toLong() == overscroll.trackedId) {
                    // Example: with pointers at indexes 0 and 1, if the tracked one at index 0
                    // lifts, the pointer at index 1 becomes tracked.
                    val next = if (event.actionIndex == 0) 1 else 0
                    overscroll.trackedId = event.getPointerId(next).toLong()
                }
            }
            // Set to -1 when the last pointer lifts or the gesture is cancelled.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> overscroll.trackedId = -1L
        }
        // Only observes: the touch goes on to the view's own handling.
        return false
    }
}
