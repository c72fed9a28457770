/*
 * Implements MutableMap with two parallel lists, so entries keep insertion order and can also be
 * read, replaced or removed by index. Key lookups scan keyList with equals, which costs linear
 * time and allows a null key. Keys and values at the same index always belong together, because
 * every mutation changes both lists in step. The entries view reads the live map.
 */
package unnamed

/**
 * A small map that keeps its entries in insertion order and reaches them by index as well as by
 * key. Its entry set iterates through a [MapEntryIterator].
 */
class IndexedMap : AbstractMutableMap<Any?, Any?>() {
    /**
     * Parallel to valueList: index i holds the key of the value at index i.
     */
    private val keyList = ArrayList<Any?>()
    private val valueList = ArrayList<Any?>()

    /**
     * Same number as size, exposed under the index-based name.
     */
    val entryCount: Int
        get() = keyList.size

    override val size: Int
        get() = keyList.size

    fun keyAt(index: Int): Any? = keyList[index]

    fun valueAt(index: Int): Any? = valueList[index]

    /** Replaces the value at [index] and returns the old one. */
    fun setValueAt(index: Int, value: Any?): Any? = valueList.set(index, value)

    /** Removes the entry at [index] and returns its value; later entries move down by one. */
    fun removeAt(index: Int): Any? {
        keyList.removeAt(index)
        return valueList.removeAt(index)
    }

    override fun containsKey(key: Any?): Boolean = keyList.indexOf(key) >= 0

    override fun get(key: Any?): Any? {
        val index = keyList.indexOf(key)
        // A missing key and a key stored with a null value both give null here; containsKey tells
        // them apart.
        return if (index >= 0) valueList[index] else null
    }

    override fun put(key: Any?, value: Any?): Any? {
        val index = keyList.indexOf(key)
        // An existing key keeps its index, e.g. putting a, b and then a again leaves a at index 0
        // with the new value.
        if (index >= 0) return valueList.set(index, value)
        keyList.add(key)
        valueList.add(value)
        return null
    }

    override fun remove(key: Any?): Any? {
        val index = keyList.indexOf(key)
        // Removal shifts every later entry down, so indices read earlier may now point to
        // different entries.
        return if (index >= 0) removeAt(index) else null
    }

    override fun clear() {
        keyList.clear()
        valueList.clear()
    }

    /**
     * Built once and sized from keyList, so it always shows the current entries.
     */
    override val entries: MutableSet<MutableMap.MutableEntry<Any?, Any?>> =
        object : AbstractMutableSet<MutableMap.MutableEntry<Any?, Any?>>() {
            override val size: Int
                get() = keyList.size

            @Suppress("UNCHECKED_CAST")
            override fun iterator(): MutableIterator<MutableMap.MutableEntry<Any?, Any?>> =
                MapEntryIterator(this@IndexedMap) as MutableIterator<MutableMap.MutableEntry<Any?, Any?>>

            // A set entry has no index to go to; new entries come only through put.
            override fun add(element: MutableMap.MutableEntry<Any?, Any?>): Boolean =
                throw UnsupportedOperationException("Entries are added through put")
        }
}
