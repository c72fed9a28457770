/*
 * Converts density-independent sizes to pixels, so 16 dp at density 2.5 gives 40 px. It also
 * defines box insets, whose left and right sides depend on layout direction.
 */
package unnamed

/** Pixels per density-independent pixel, and the font scale. */
data class Density(val density: Float, val fontScale: Float = 1f) {
    fun toPx(dp: Float): Float = dp * density
}

enum class LayoutDirection { Ltr, Rtl }

/** Insets of a box in pixels; left and right depend on the layout direction. */
interface Insets {
    fun top(density: Density): Int

    fun left(density: Density, layoutDirection: LayoutDirection): Int

    fun bottom(density: Density): Int

    fun right(density: Density, layoutDirection: LayoutDirection): Int
}
