/*
 * Packs two 32-bit values into one Long so that offsets, sizes and velocities travel as plain
 * primitives. Float pairs are stored as raw bits and read back with fromBits. Int pairs go into
 * the same two halves. Every reader takes x from the high half and y from the low half, so all
 * values share one layout. Equality compares the packed bits, so 0f and -0f count as different
 * values.
 */
package unnamed

import kotlin.math.roundToInt

// Packed values: a Long holds two 32-bit halves, x or width in the high half, y or height in the
// low half. Offsets, sizes and velocities keep floats there (Float.toRawBits); the whole-pixel
// offsets and sizes of layout (PackedOffset, PackedSize) keep ints.

/** A velocity in pixels per second, packed as two floats. */
class Velocity2D(@JvmField val packedValue: Long) {
    /**
     * Two velocities are equal only when all 64 bits match.
     */
    override fun equals(other: Any?): Boolean = other is Velocity2D && other.packedValue == packedValue

    override fun hashCode(): Int = packedValue.hashCode()

    override fun toString(): String = "Velocity2D(${getX(packedValue)}, ${getY(packedValue)})"

    companion object {
        @JvmStatic
        fun pack(x: Float, y: Float): Long =
            (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)

        @JvmStatic
        fun getX(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

        @JvmStatic
        fun getY(packed: Long): Float = Float.fromBits((packed and 0xffffffffL).toInt())

        @JvmStatic
        fun subtract(a: Long, b: Long): Long = pack(getX(a) - getX(b), getY(a) - getY(b))
    }
}

/** Sizes packed as two floats, width high and height low. */
object SizeValue {
    @JvmStatic
    fun areEqual(a: Long, b: Long): Boolean = a == b

    /** True when either dimension is zero or less. */
    @JvmStatic
    fun isEmpty(size: Long): Boolean = Velocity2D.getX(size) <= 0f || Velocity2D.getY(size) <= 0f
}

object SizeMath {
    /** The offset of the middle of [size]. */
    @JvmStatic
    fun center(size: Long): Long = Velocity2D.pack(Velocity2D.getX(size) / 2f, Velocity2D.getY(size) / 2f)
}

/** Whole-pixel offsets, packed as two ints. */
object PackedOffset {
    /** Both halves Int.MAX_VALUE: a position not known yet. */
    const val UNSPECIFIED: Long = 0x7fffffff7fffffffL

    @JvmStatic
    fun pack(x: Int, y: Int): Long = (x.toLong() shl 32) or (y.toLong() and 0xffffffffL)

    @JvmStatic
    fun x(packed: Long): Int = (packed shr 32).toInt()

    @JvmStatic
    fun y(packed: Long): Int = (packed and 0xffffffffL).toInt()

    @JvmStatic
    fun isEqual(a: Long, b: Long): Boolean = a == b
}

/** Whole-pixel sizes, packed as two ints like [PackedOffset]. */
object PackedSize {
    @JvmStatic
    fun pack(width: Int, height: Int): Long = PackedOffset.pack(width, height)

    @JvmStatic
    fun isEqual(a: Long, b: Long): Boolean = a == b
}

object OffsetMath {
    /** Rounds a float offset to the nearest whole-pixel offset. */
    @JvmStatic
    fun round(offset: Long): Long =
        PackedOffset.pack(Velocity2D.getX(offset).roundToInt(), Velocity2D.getY(offset).roundToInt())
}

object MathUtil {
    /** Rounds half up: 200.6 gives 201, 99.4 gives 99. */
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()
}
