/*
 * Implements a set with linear-probing open addressing: each slot has a control byte packed into
 * Long words beside a parallel element array. Lookups walk forward from a hash-chosen slot until
 * they reach a matching tag with an equal element or an empty byte. Inserts take the first empty
 * or deleted slot, and running out of empty slots rebuilds the table. ObserverMap reuses the set
 * through an inner subclass whose allocate and moved hooks keep a value array aligned with the
 * keys.
 */
package unnamed

/**
 * Open-addressing hash set that callers may walk through [metadata] and [elementSlots].
 *
 * Layout: one control byte a slot, eight to a `Long` word (slot `i` is byte `i and 7` of word
 * `i shr 3`, lowest byte first). A byte below 0x80 marks a used slot and holds seven bits of the
 * element's hash; 0x80 is an empty slot, 0xFE a deleted one and 0xFF the sentinel that follows the
 * last slot. The capacity is always `2^n - 1`, so the sentinel closes the last word but one; the
 * last word repeats the first seven control bytes and ends the table.
 */
open class ObserverSet {
    /**
     * Starts as the shared empty table; the first insert replaces it through a rebuild, so the
     * shared array is never written.
     */
    @JvmField
    var metadata: LongArray = EMPTY_METADATA

    @JvmField
    var elementSlots: Array<Any?> = EMPTY_SLOTS

    /** The same array as [elementSlots]. */
    val elements: Array<Any?> get() = elementSlots

    var size: Int = 0
        private set

    /** Number of slots, not counting the sentinel. */
    protected var capacity: Int = 0
        private set

    // Empty slots that may still be taken before the table has to be rebuilt.
    private var growthLeft: Int = 0

    fun isEmpty(): Boolean = size == 0

    operator fun contains(element: Any?): Boolean = findIndex(element) >= 0

    /** Adds [element]; returns false when it was already there. */
    fun add(element: Any?): Boolean {
        if (findIndex(element) >= 0) return false
        insertSlot(element)
        return true
    }

    fun addAll(other: ObserverSet) {
        val slots = other.elementSlots
        for (i in 0 until other.capacity) {
            if (other.isUsed(i)) add(slots[i])
        }
    }

    /** Removes [element]; returns false when it was not there. */
    fun remove(element: Any?): Boolean {
        val index = findIndex(element)
        if (index < 0) return false
        removeElementAt(index)
        return true
    }

    /** Frees slot [index]; other slots keep their places, so a walk over the table may go on. */
    open fun removeElementAt(index: Int) {
        // Marked deleted rather than empty, so lookups for elements stored further along the probe
        // keep going; growthLeft is not given back, and only a rebuild or clear restores it.
        size--
        writeControl(index, DELETED)
        elementSlots[index] = null
    }

    open fun clear() {
        size = 0
        if (capacity == 0) return
        resetMetadata(metadata, capacity)
        elementSlots.fill(null)
        growthLeft = maxFill(capacity)
    }

    /** Slot of [element], or -1. */
    internal fun findIndex(element: Any?): Int {
        if (capacity == 0) return -1
        val hash = spread(element)
        val tag = hash and 0x7f
        // Example: capacity 7 and hash 0x1234 give tag 0x34 and a start at 36 % 7 = 1.
        var index = (hash ushr 7) % capacity
        while (true) {
            val control = readControl(index)
            // Only an empty byte ends the search, stepping over deleted slots and other tags; the
            // empty slot that maxFill keeps makes sure the loop stops.
            if (control == EMPTY) return -1
            if (control == tag && elementSlots[index] == element) return index
            index = if (index + 1 == capacity) 0 else index + 1
        }
    }

    /** Stores [element] (known to be absent) in a free slot and returns that slot. */
    internal fun insertSlot(element: Any?): Int {
        if (growthLeft == 0) {
            // Out of empty slots: rebuild in place when deleted slots are the cause, else grow.
            rebuild(
                when {
                    capacity == 0 -> MIN_CAPACITY
                    // Example: capacity 15 holding 8 elements after many deletions gives 256 <=
                    // 375, so it rebuilds at 15 and clears the deleted slots; capacity 7 holding 6
                    // gives 192 > 175 and grows to 15.
                    size * 32 <= capacity * 25 -> capacity
                    else -> capacity * 2 + 1
                }
            )
        }
        val hash = spread(element)
        var index = (hash ushr 7) % capacity
        while (readControl(index) < 0x80) {
            index = if (index + 1 == capacity) 0 else index + 1
        }
        // Taking a deleted slot leaves growthLeft unchanged; only empty slots use up the budget.
        if (readControl(index) == EMPTY) growthLeft--
        writeControl(index, hash and 0x7f)
        elementSlots[index] = element
        size++
        return index
    }

    /** Gives the table new arrays of [newCapacity] slots; subclasses add theirs. */
    protected open fun allocate(newCapacity: Int) {
        elementSlots = arrayOfNulls(newCapacity)
    }

    /** Called for each used slot moved by a rebuild, after [allocate]. */
    protected open fun moved(from: Int, to: Int) {}

    private fun rebuild(newCapacity: Int) {
        val oldMetadata = metadata
        val oldSlots = elementSlots
        val oldCapacity = capacity
        capacity = newCapacity
        // One byte per slot plus the sentinel, then a trailing word: capacity 7 gives 2 words and
        // capacity 15 gives 3.
        metadata = LongArray((newCapacity + 1) / 8 + 1)
        resetMetadata(metadata, newCapacity)
        allocate(newCapacity)
        // size restarts at zero because insertSlot counts each element again; the old elements fit
        // within the new growthLeft, so these inserts start no further rebuild.
        size = 0
        growthLeft = maxFill(newCapacity)
        for (i in 0 until oldCapacity) {
            // Reads the saved old metadata, since metadata already belongs to the new table; moved
            // lets a subclass copy its data along.
            if (controlAt(oldMetadata, i) < 0x80) moved(i, insertSlot(oldSlots[i]))
        }
    }

    protected fun isUsed(index: Int): Boolean = readControl(index) < 0x80

    private fun readControl(index: Int): Int = controlAt(metadata, index)

    private fun writeControl(index: Int, value: Int) {
        setControl(metadata, index, value)
        // The last word mirrors the first seven control bytes.
        if (index < 7) setControl(metadata, capacity + 1 + index, value)
    }

    companion object {
        private const val EMPTY = 0x80
        private const val DELETED = 0xFE
        private const val SENTINEL = 0xFF
        /**
         * The first table size; maxFill caps it at 6 fills because capacity - capacity / 8 would
         * allow all 7 and leave no empty slot, while 15 allows 14 and 31 allows 28.
         */
        private const val MIN_CAPACITY = 7

        // Sentinel first, all other bytes empty: a table with no slots.
        private val EMPTY_METADATA = longArrayOf(-0x7f7f7f7f7f7f7f01L)
        private val EMPTY_SLOTS = arrayOfNulls<Any?>(0)

        // At least one slot stays empty, so every probe ends.
        private fun maxFill(capacity: Int): Int = if (capacity == MIN_CAPACITY) 6 else capacity - capacity / 8

        private fun spread(element: Any?): Int {
            // Multiplies, folds the high half into the low one and clears the sign bit, so the
            // result is never negative and works with %; null hashes like 0.
            val h = (element?.hashCode() ?: 0) * -0x3361d2af
            return (h xor (h ushr 16)) and Int.MAX_VALUE
        }

        private fun controlAt(metadata: LongArray, index: Int): Int =
            ((metadata[index shr 3] ushr ((index and 7) shl 3)) and 0xffL).toInt()

        private fun setControl(metadata: LongArray, index: Int, value: Int) {
            val shift = (index and 7) shl 3
            val word = index shr 3
            metadata[word] = (metadata[word] and (0xffL shl shift).inv()) or (value.toLong() shl shift)
        }

        private fun resetMetadata(metadata: LongArray, capacity: Int) {
            metadata.fill(-0x7f7f7f7f7f7f7f80L)
            setControl(metadata, capacity, SENTINEL)
        }
    }
}

/**
 * Open-addressing map on the layout of [ObserverSet]: [metadata] is its key set's, and the value
 * of slot `i` is [valueSlots]`[i]`.
 */
class ObserverMap {
    @JvmField
    var valueSlots: Array<Any?> = arrayOfNulls(0)

    /**
     * Holds the value array from before the latest rebuild until moved has copied from it.
     */
    private var previousValues: Array<Any?> = valueSlots

    private val table = KeyTable()

    val metadata: LongArray get() = table.metadata

    fun isEmpty(): Boolean = table.isEmpty()

    operator fun get(key: Any?): Any? {
        val index = table.findIndex(key)
        // Null is returned both for an absent key and for a key mapped to null.
        return if (index < 0) null else valueSlots[index]
    }

    operator fun set(key: Any?, value: Any?) {
        var index = table.findIndex(key)
        if (index < 0) {
            // insertSlot may rebuild and swap in a new valueSlots, so the array is read again
            // below rather than kept from before the call.
            index = table.insertSlot(key)
            // A rebuild is over once the slot is found; the old values may go.
            previousValues = valueSlots
        }
        valueSlots[index] = value
    }

    fun containsKey(key: Any?): Boolean = table.findIndex(key) >= 0

    /** Removes [key]; returns its value, or null when it was absent. */
    fun remove(key: Any?): Any? {
        val index = table.findIndex(key)
        if (index < 0) return null
        val value = valueSlots[index]
        removeValueAt(index)
        return value
    }

    /** Frees slot [index]; other slots keep their places, so a walk over the table may go on. */
    fun removeValueAt(index: Int) = table.removeElementAt(index)

    fun clear() = table.clear()

    private inner class KeyTable : ObserverSet() {
        override fun removeElementAt(index: Int) {
            super.removeElementAt(index)
            valueSlots[index] = null
        }

        override fun clear() {
            super.clear()
            valueSlots.fill(null)
        }

        override fun allocate(newCapacity: Int) {
            super.allocate(newCapacity)
            // The current values are saved before the array is replaced, so moved can still read
            // them.
            previousValues = valueSlots
            valueSlots = arrayOfNulls(newCapacity)
        }

        override fun moved(from: Int, to: Int) {
            valueSlots[to] = previousValues[from]
        }
    }
}
