/*
 * Implements an immutable list as a 32-way trie of full leaves plus a tail array, with every
 * change made through a PersistentVectorBuilder. The large vector's update methods each open a
 * builder on its own arrays, apply one change and build. The builder copies the tail and the trie
 * path before writing them, so the source vector keeps its arrays. Appends and sets touch one
 * path, while middle inserts and removals copy all elements and append them again; Trie holds the
 * index arithmetic both classes share.
 */
package unnamed

/**
 * An immutable list whose updates return new vectors. Up to 32 elements live in a
 * [SmallPersistentVector]; larger ones in a [LargePersistentVector], a trie of 32-wide nodes plus a
 * tail of up to 32 elements.
 */
internal abstract class PersistentVector<T> : AbstractList<T>() {
    abstract fun add(element: T): PersistentVector<T>

    abstract fun add(index: Int, element: T): PersistentVector<T>

    abstract fun addAll(elements: Collection<T>): PersistentVector<T>

    abstract fun set(index: Int, element: T): PersistentVector<T>

    abstract fun removeAt(index: Int): PersistentVector<T>

    /** Returns the vector without the elements [predicate] matches. */
    abstract fun filter(predicate: (T) -> Boolean): PersistentVector<T>

    abstract fun builder(): PersistentVectorBuilder<T>
}

internal object ListIndexChecks {
    @JvmStatic
    fun checkElementIndex(index: Int, size: Int) {
        // Element indexes must name an existing slot, 0 until size; position indexes may also
        // equal size, the point where add appends.
        if (index < 0 || index >= size) throw IndexOutOfBoundsException("index: $index, size: $size")
    }

    @JvmStatic
    fun checkPositionIndex(index: Int, size: Int) {
        if (index < 0 || index > size) throw IndexOutOfBoundsException("index: $index, size: $size")
    }
}

/** A list iterator over the first [size] slots of a flat array, starting at [index]. */
internal class PersistentVectorIterator<T>(
    private val elements: Array<Any?>,
    private var index: Int,
    private val size: Int,
) : ListIterator<T> {
    override fun hasNext(): Boolean = index < size

    override fun hasPrevious(): Boolean = index > 0

    override fun nextIndex(): Int = index

    override fun previousIndex(): Int = index - 1

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        // Returns the slot at index and then advances, while previous steps back first, so next
        // followed by previous returns the same element.
        return elements[index++] as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun previous(): T {
        if (!hasPrevious()) throw NoSuchElementException()
        return elements[--index] as T
    }
}

/** More than 32 elements: full leaves under [root] (depth given by [rootShift]) and the rest in [tail]. */
internal class LargePersistentVector<T>(
    private val root: Array<Any?>,
    private val tail: Array<Any?>,
    override val size: Int,
    private val rootShift: Int,
) : PersistentVector<T>() {
    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T {
        ListIndexChecks.checkElementIndex(index, size)
        // Example with size 70: tailOffset is 64, so index 65 is tail[1], and index 40 is read
        // from its trie leaf at slot 40 and 31, which is 8.
        val tailOffset = Trie.tailOffset(size)
        if (index >= tailOffset) return tail[index - tailOffset] as T
        return Trie.leafFor(root, rootShift, index)[index and 31] as T
    }

    /**
     * The builder starts on this vector's own root and tail; ownsTail is false, so its first tail
     * write copies instead of changing an array this vector reads.
     */
    override fun builder(): PersistentVectorBuilder<T> = PersistentVectorBuilder(this, root, tail, rootShift)

    override fun add(element: T): PersistentVector<T> = builder().apply { add(element) }.build()

    override fun add(index: Int, element: T): PersistentVector<T> {
        ListIndexChecks.checkPositionIndex(index, size)
        return builder().apply { add(index, element) }.build()
    }

    override fun addAll(elements: Collection<T>): PersistentVector<T> =
        if (elements.isEmpty()) this else builder().apply { addAll(elements) }.build()

    override fun set(index: Int, element: T): PersistentVector<T> {
        ListIndexChecks.checkElementIndex(index, size)
        return builder().apply { set(index, element) }.build()
    }

    override fun removeAt(index: Int): PersistentVector<T> {
        ListIndexChecks.checkElementIndex(index, size)
        return builder().apply { removeAt(index) }.build()
    }

    override fun filter(predicate: (T) -> Boolean): PersistentVector<T> {
        // filterNot keeps the elements the predicate rejects. When none was removed the same
        // vector comes back; otherwise the survivors are appended into a fresh vector, which is
        // small again when 32 or fewer remain.
        val kept = filterNot(predicate)
        if (kept.size == size) return this
        return PersistentVectorBuilder.of(kept)
    }
}

/**
 * Collects changes to a vector and [build]s a new one. Arrays shared with built vectors are never
 * written: the tail is copied before its first write and trie paths are copied on the way down.
 */
internal class PersistentVectorBuilder<T>(
    private var vector: PersistentVector<T>?,
    private var root: Array<Any?>?,
    private var tail: Array<Any?>,
    private var rootShift: Int,
) : AbstractMutableList<T>() {
    override var size: Int = vector?.size ?: 0
        private set

    /**
     * True once tail is a private copy this builder may write; false while the array may also
     * belong to a built vector.
     */
    private var ownsTail = false

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T {
        ListIndexChecks.checkElementIndex(index, size)
        val tailOffset = tailOffset()
        if (index >= tailOffset) return tail[index - tailOffset] as T
        return Trie.leafFor(root!!, rootShift, index)[index and 31] as T
    }

    override fun add(index: Int, element: T) {
        ListIndexChecks.checkPositionIndex(index, size)
        // Inserting at size is an append; any other position copies every element into an
        // ArrayList, inserts there and rebuilds through reset, costing time in proportion to the
        // size.
        if (index == size) {
            append(element)
        } else {
            val all = ArrayList(this)
            all.add(index, element)
            reset(all)
        }
        // modCount lets iterators from AbstractList fail fast after this structural change.
        modCount++
    }

    override fun set(index: Int, element: T): T {
        val old = get(index)
        // Trie writes go through setIn, which copies each node on the path, and the tail is owned
        // before its write, so no built vector sees the change; clearing vector makes build create
        // a new one.
        val tailOffset = tailOffset()
        if (index >= tailOffset) {
            ownTail()
            tail[index - tailOffset] = element
        } else {
            root = Trie.setIn(root!!, rootShift, index, element)
        }
        vector = null
        return old
    }

    override fun removeAt(index: Int): T {
        val old = get(index)
        val all = ArrayList(this)
        all.removeAt(index)
        reset(all)
        modCount++
        return old
    }

    /** The vector holding what this builder holds now; unchanged builders give back their source. */
    @Suppress("UNCHECKED_CAST")
    fun build(): PersistentVector<T> {
        // A builder with no change since its last build, or since it was opened on a vector,
        // returns that vector: builder().build() on a large vector gives back the same instance.
        vector?.let { return it }
        val built: PersistentVector<T> = when {
            size == 0 -> SmallPersistentVector.EMPTY as PersistentVector<T>
            // With no root every element is in the tail, and copyOf(size) trims it to the exact
            // length.
            root == null -> SmallPersistentVector(tail.copyOf(size))
            else -> LargePersistentVector(root!!, tail, size, rootShift)
        }
        // The new large vector shares the tail array, so the builder gives up ownership and copies
        // the tail before its next write.
        ownsTail = false
        vector = built
        return built
    }

    private fun tailOffset(): Int = if (root == null) 0 else Trie.tailOffset(size)

    private fun ownTail() {
        if (!ownsTail) {
            tail = tail.copyOf(32)
            ownsTail = true
        }
    }

    private fun append(element: Any?) {
        // Example with a root and size 64: tailOffset is 32, so the tail holds 32 and is full,
        // which pushes it into the trie before the new element starts a fresh tail.
        val tailCount = size - tailOffset()
        if (tailCount < 32) {
            ownTail()
            tail[tailCount] = element
        } else {
            pushTail()
            // The old tail now sits in the trie as a leaf, so the new element needs a new array.
            tail = arrayOfNulls(32)
            ownsTail = true
            tail[0] = element
        }
        size++
        vector = null
    }

    /** Moves the full tail into the trie, growing the trie by a level when it is full. */
    private fun pushTail() {
        val current = root
        if (current == null) {
            // The first full tail becomes the root itself, a single leaf at shift 0; from size 33
            // on, tailOffset counts those 32 elements.
            root = tail
            rootShift = 0
            return
        }
        val rootSize = tailOffset()
        var shift = rootShift
        var base: Array<Any?> = current
        // The trie is full at 1 shl (shift + 5) elements, 32 at shift 0 and 1024 at shift 5, and
        // then gets a new root one level deeper with the old root in slot 0. Example: pushing at
        // rootSize 32 and shift 0 makes a root at shift 5 holding the old leaf in slot 0 and the
        // tail in slot 1.
        if (rootSize == 1 shl (shift + 5)) {
            base = arrayOfNulls(32)
            base[0] = current
            shift += 5
        }
        root = Trie.insertLeaf(base, shift, rootSize, tail)
        rootShift = shift
    }

    /**
     * Starts from an empty owned tail and appends each element again, so the trie takes the same
     * shape plain appends give.
     */
    private fun reset(elements: List<Any?>) {
        root = null
        tail = arrayOfNulls(32)
        ownsTail = true
        rootShift = 0
        size = 0
        vector = null
        for (element in elements) append(element)
    }

    companion object {
        fun <T> of(elements: List<T>): PersistentVector<T> {
            @Suppress("UNCHECKED_CAST")
            val builder = PersistentVectorBuilder(SmallPersistentVector.EMPTY as PersistentVector<T>, null, emptyArray(), 0)
            builder.addAll(elements)
            return builder.build()
        }
    }
}

/** Trie arithmetic shared by the large vector and the builder. */
private object Trie {
    /**
     * The index of the first tail element, size minus 1 rounded down to a multiple of 32: sizes 33
     * and 64 give 32, size 65 gives 64.
     */
    fun tailOffset(size: Int): Int = ((size - 1) ushr 5) shl 5

    @Suppress("UNCHECKED_CAST")
    fun leafFor(root: Array<Any?>, rootShift: Int, index: Int): Array<Any?> {
        var node = root
        var shift = rootShift
        while (shift > 0) {
            // Each level takes the next 5 bits of the index: with rootShift 5, index 1000 goes to
            // slot 31, and the caller then reads slot 1000 and 31, which is 8, of that leaf.
            node = node[(index ushr shift) and 31] as Array<Any?>
            shift -= 5
        }
        return node
    }

    /** A copy of [node] with [leaf] placed as the leaf holding element [index]; [shift] is at least 5. */
    @Suppress("UNCHECKED_CAST")
    fun insertLeaf(node: Array<Any?>?, shift: Int, index: Int, leaf: Array<Any?>): Array<Any?> {
        // A null node is a branch not made yet, so missing inner nodes are created on the way
        // down; the index picks the slot at each level.
        val copy = node?.copyOf(32) ?: arrayOfNulls(32)
        val slot = (index ushr shift) and 31
        copy[slot] = if (shift == 5) leaf else insertLeaf(copy[slot] as Array<Any?>?, shift - 5, index, leaf)
        return copy
    }

    @Suppress("UNCHECKED_CAST")
    fun setIn(node: Array<Any?>, shift: Int, index: Int, element: Any?): Array<Any?> {
        // Each node on the path is copied before its slot is replaced, so the arrays held by built
        // vectors are never written.
        val copy = node.copyOf()
        val slot = (index ushr shift) and 31
        copy[slot] = if (shift == 0) element else setIn(node[slot] as Array<Any?>, shift - 5, index, element)
        return copy
    }
}
