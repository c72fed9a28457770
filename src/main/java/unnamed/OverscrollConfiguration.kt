/*
 * Holds a fixed glow color built from a constant ARGB value and all-zero draw padding. Equality
 * requires the same runtime class and compares both fields, which every instance sets identically.
 * hashCode combines the two fields' hashes with the multiplier 31, in the same order as equals.
 */
package unnamed

internal class OverscrollConfiguration {
    val glowColor: ColorValue = colorFromArgb(0xFF666666)
    val drawPadding: PaddingValues = PaddingValues(0.0f, 0.0f, 0.0f, 0.0f)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OverscrollConfiguration

        if (glowColor != other.glowColor) return false
        if (drawPadding != other.drawPadding) return false

        return true
    }

    override fun hashCode(): Int {
        var result = glowColor.hashCode()
        result = 31 * result + drawPadding.hashCode()
        return result
    }

    override fun toString(): String {
        return "OverscrollConfiguration(glowColor=${glowColor}, drawPadding=${drawPadding})"
    }
}
