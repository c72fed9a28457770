/*
 * Pairs a ParagraphIntrinsics with startIndex and endIndex under value semantics. Two instances
 * are equal only when the intrinsics are equal and both indices match. hashCode combines the
 * intrinsics' hash with both ints using the multiplier 31, so it stays consistent with equals.
 */
package unnamed

class ParagraphIntrinsicInfo(
    val intrinsics: ParagraphIntrinsics,
    val startIndex: Int,
    val endIndex: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParagraphIntrinsicInfo) return false

        if (intrinsics != other.intrinsics) return false
        if (startIndex != other.startIndex) return false
        if (endIndex != other.endIndex) return false

        return true
    }

    override fun hashCode(): Int {
        var result = intrinsics.hashCode()
        result = 31 * result + startIndex
        result = 31 * result + endIndex
        return result
    }

    override fun toString(): String {
        return "ParagraphIntrinsicInfo(intrinsics=$intrinsics, startIndex=$startIndex, endIndex=$endIndex)"
    }
}
