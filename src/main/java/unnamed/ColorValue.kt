/*
 * Packs 32-bit ARGB colors into the high half of a Long and unpacks them, and holds per-side
 * padding.
 */
package unnamed

/**
 * A color packed in a Long: the 32-bit ARGB value in the high half, the low half zero (sRGB).
 */
data class ColorValue(val value: Long) {
    val argb: Int get() = ColorConversions.toArgbInt(value)

    /**
     * Prints eight hex digits, for example ColorValue(#FF666666).
     */
    override fun toString(): String = "ColorValue(#%08X)".format(argb)
}

/** The color of a 32-bit ARGB value such as `0xFF666666`. */
fun colorFromArgb(argb: Long): ColorValue = ColorValue((argb and 0xffffffffL) shl 32)

/**
 * Shifting with ushr and then toInt keeps only the high half, so 0xFF666666 shifted up by 32 comes
 * back as 0xFF666666.
 */
object ColorConversions {
    /** The ARGB int of a color packed as in [ColorValue]. */
    @JvmStatic
    fun toArgbInt(color: Long): Int = (color ushr 32).toInt()
}

/** Padding on each side, in pixels. */
data class PaddingValues(val start: Float, val top: Float, val end: Float, val bottom: Float)
