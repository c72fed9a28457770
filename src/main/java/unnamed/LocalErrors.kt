/*
 * Helpers used around composition locals and drawing: an error for a local that was read before it
 * was provided, marker types for value sources and default nodes, a holder that keeps one
 * PathMeasure for reuse, and plain comparisons and hash steps on packed values.
 */
package unnamed

import android.graphics.PathMeasure

/**
 * missingValue returns Nothing, so a call can stand wherever a value of any type is expected.
 */
object LocalErrors {
    /** A composition local that has no default was read before one was provided. */
    @JvmStatic
    fun missingValue(name: String): Nothing = throw IllegalStateException("CompositionLocal $name not present")
}

/** Where a composition local's value comes from. */
open class ValueSource

/** The node a composition local gives before one is provided; [kind] says which. */
data class DefaultNode(@JvmField val kind: Int)

/** A reusable [PathMeasure]. */
class PathMeasureHolder(@JvmField val pathMeasure: PathMeasure)

/** Color comparison. */
object PackedColors {
    /** Whether two packed colors are the same color. */
    @JvmStatic
    fun areEqual(color: Long, other: Long): Boolean = color == other
}

/** Hash steps. */
object Hashes {
    /** Adds [value]'s hash to [hash], then multiplies by [multiplier]. */
    @JvmStatic
    fun combine(hash: Int, multiplier: Int, value: Long): Int = (hash + value.hashCode()) * multiplier
}
