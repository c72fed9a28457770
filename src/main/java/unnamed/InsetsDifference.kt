/*
 * Builds an inset set by subtracting one inset source from another, one side at a time. Each query
 * is recomputed against the given density and layout direction, so the result follows later
 * changes in either source.
 */
package unnamed

/**
 * [Insets] which is [first] minus [second] insets
 *
 * Negative values of resulting insets are coerced to 0px
 */
class InsetsDifference(
    val first: Insets,
    val second: Insets
) : Insets {
    override fun top(density: Density): Int {
        // For example, a top of 24 minus 30 gives -6, which is returned as 0.
        return (first.top(density) - second.top(density)).coerceAtLeast(0)
    }

    override fun left(density: Density, layoutDirection: LayoutDirection): Int {
        return (first.left(density, layoutDirection) - second.left(density, layoutDirection)).coerceAtLeast(0)
    }

    override fun bottom(density: Density): Int {
        return (first.bottom(density) - second.bottom(density)).coerceAtLeast(0)
    }

    override fun right(density: Density, layoutDirection: LayoutDirection): Int {
        return (first.right(density, layoutDirection) - second.right(density, layoutDirection)).coerceAtLeast(0)
    }

    /**
     * Operand order matters here, so a minus b is not equal to b minus a.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is InsetsDifference) return false

        return other.first == first && other.second == second
    }

    override fun hashCode(): Int {
        var result = first.hashCode()
        result = 31 * result + second.hashCode()
        return result
    }

    override fun toString(): String {
        return "($first - $second)"
    }
}
