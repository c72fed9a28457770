/*
 * Iterable over a source at a fixed step. Each iterator() call creates a new IndexedIterator with
 * a null group. The group constructor argument is never stored, so equality and hashCode compare
 * only step, source and options.
 */
package unnamed

internal class IndexedIterable(
    val source: Source,
    val step: Int,
    group: SourceGroup?,
    val options: IterationOptions
) : Indexed,
    Iterable<Any?> {
    override fun iterator(): Iterator<Any?> = IndexedIterator(source, step, null, options)

    override fun equals(other: Any?): Boolean {
        return other is IndexedIterable &&
            other.step == step &&
            other.source == source &&
            other.options == options
    }

    override fun hashCode(): Int {
        var result = step.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + options.hashCode()
        return result
    }
}
