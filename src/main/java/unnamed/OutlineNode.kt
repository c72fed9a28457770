/*
 * Pairs a node's clip shape with the outline last produced for it; a shape turns a packed float
 * size into an Outline, and NodeDrawScope supplies the size, direction and density.
 */
package unnamed

import android.graphics.Outline

/** A node drawn clipped to [shape]; [outline] is the shape at the last drawn size (LambdaTask 1). */
class OutlineNode(@JvmField var shape: Shape) {
    @JvmField
    var outline: Outline? = null

    /** Recomputes [outline] for [scope]'s size, direction and density. */
    fun updateOutline(scope: NodeDrawScope): Outline? {
        // Returns whatever outline holds once the task has run; it stays null until something sets
        // it.
        LambdaTask(1, this, scope).invoke()
        return outline
    }

    fun interface Shape {
        /** The outline for a packed float [size] (width high, height low). */
        fun outlineFor(size: Long, layoutDirection: LayoutDirection, scope: NodeDrawScope): Outline
    }

    /** A rectangle with corners of [radiusDp]. */
    class RoundedCorners(private val radiusDp: Float) : Shape {
        override fun outlineFor(size: Long, layoutDirection: LayoutDirection, scope: NodeDrawScope): Outline {
            val width = Float.fromBits((size ushr 32).toInt())
            val height = Float.fromBits(size.toInt())
            // Example: size 100.6 x 50.2 with 4 dp at density 2.5 gives a 100 x 50 rect with 10 px
            // corners, since toInt truncates.
            return Outline().apply { setRoundRect(0, 0, width.toInt(), height.toInt(), radiusDp * scope.density.density) }
        }
    }
}

/** What a node draws in: the canvas area, the layout direction and the density. */
class NodeDrawScope(
    @JvmField val canvasScope: CanvasArea,
    private val direction: LayoutDirection,
    @JvmField val density: Density,
) {
    fun getLayoutDirection(): LayoutDirection = direction

    /**
     * size masks the height bits because toLong sign-extends, and a negative height's bits would
     * otherwise fill the high half.
     */
    class CanvasArea(@JvmField val width: Float, @JvmField val height: Float) {
        /** The size packed as two floats, width high. */
        fun size(): Long = (width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL)
    }
}
