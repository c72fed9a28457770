package unnamed

import java.util.AbstractCollection

/**
 * Mutable collection whose size is supplied by [computeSize].
 */
abstract class SizedCollection<T> : AbstractCollection<T>, MutableCollection<T> {
    constructor() : super()

    /**
     * The capacity is ignored.
     */
    constructor(capacity: Int) : super()

    abstract fun computeSize(): Int

    /**
     * Recomputed on every read; nothing is cached.
     */
    final override val size: Int get() = computeSize()
}
