/*
 * Holds five colors packed into Longs, an optional float array and a Shape, and gives them value
 * equality. equals requires the exact class, compares tertiary and surface through
 * PackedColors.areEqual and the other fields with ==, and hashCode folds the colors through
 * Hashes.combine before adding the array and the shape.
 */
package unnamed

import java.util.Arrays

public class ColorSchemeData(
    val primaryColor: Long,
    val secondaryColor: Long,
    val tertiaryColor: Long,
    val surfaceColor: Long,
    val contentColor: Long,
    val values: FloatArray?,
    val shape: Shape,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || ColorSchemeData::class.java != other.javaClass) return false
        other as ColorSchemeData
        // The float array is compared by reference.
        return primaryColor == other.primaryColor && secondaryColor == other.secondaryColor &&
            contentColor == other.contentColor && PackedColors.areEqual(tertiaryColor, other.tertiaryColor) &&
            PackedColors.areEqual(surfaceColor, other.surfaceColor) && values == other.values && shape == other.shape
    }

    override fun hashCode(): Int {
        val hash = Hashes.combine(Hashes.combine(Hashes.combine(Hashes.combine(primaryColor.hashCode() * 31, 31, secondaryColor), 31, contentColor), 31, tertiaryColor), 31, surfaceColor)
        // Arrays.hashCode hashes the contents and a null array adds 0; because equals needs the
        // same array object, equal objects still get the same hash.
        val withValues = (hash + (if (values != null) Arrays.hashCode(values) else 0)) * 31
        return shape.hashCode() + withValues
    }
}
