/*
 * Walks a list by position with a fixed stride. IndexedIterator limits the walk to an optional
 * SourceGroup or the whole Source, offsets its start by IterationOptions.startIndex and stops
 * after maxItems items or at the end, whichever comes first.
 */
package unnamed

/** Something whose items are reached by position in a [Source]. */
interface Indexed

/** The items an [IndexedIterable] walks over, by position. */
class Source(private val items: List<Any?>) {
    val size: Int
        get() = items.size

    operator fun get(index: Int): Any? = items[index]
}

/** A run of positions [start] until [end] inside a [Source]. */
data class SourceGroup(val start: Int, val end: Int)

/** Where a walk starts (counted from the start of the range) and how many items it gives at most. */
data class IterationOptions(val startIndex: Int = 0, val maxItems: Int = Int.MAX_VALUE)

/**
 * Walks [source] every [step] positions: inside [group] when given, else over the whole source,
 * starting [IterationOptions.startIndex] positions in and stopping after [IterationOptions.maxItems].
 */
class IndexedIterator(
    private val source: Source,
    private val step: Int,
    group: SourceGroup?,
    options: IterationOptions,
) : Iterator<Any?> {
    /**
     * The group's end is clamped to the source size, so a group that runs past the source stops at
     * its last item.
     */
    private val end = minOf(group?.end ?: source.size, source.size)
    /**
     * startIndex counts from the group start, e.g. group 2..10, startIndex 1 and step 3 visit
     * positions 3, 6 and 9.
     */
    private var position = (group?.start ?: 0) + options.startIndex
    private var remaining = options.maxItems

    init {
        // A step of zero or less would never move forward, so it is refused when the iterator is
        // built.
        require(step > 0) { "step must be positive: $step" }
    }

    override fun hasNext(): Boolean = remaining > 0 && position < end

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        val item = source[position]
        position += step
        remaining--
        return item
    }
}
