/*
 * Immutable list backed by a single array of at most 32 elements. Every change writes into a new
 * array and returns a new vector, leaving this one untouched. When a change would pass 32
 * elements, add switches to LargePersistentVector with a full 32-slot root and a fresh tail, and
 * addAll goes through a builder. Removing the last remaining element returns the shared EMPTY
 * instance.
 */
package unnamed

internal class SmallPersistentVector<T>(val elements: Array<Any?>) : PersistentVector<T>() {
    override val size: Int
        get() = elements.size

    /**
     * When full at 32 elements, the shifted copy drops the old last element, which moves into slot
     * 0 of a new tail. For example, inserting at 5 gives a root of 0..4, new, 5..30 and a tail of
     * [31], with size 33.
     */
    override fun add(index: Int, element: T): PersistentVector<T> {
        ListIndexChecks.checkPositionIndex(index, elements.size)
        if (index == size) return add(element)

        val elements = elements
        if (elements.size < 32) {
            val newElements = arrayOfNulls<Any?>(elements.size + 1)
            elements.copyInto(newElements, endIndex = index)
            elements.copyInto(newElements, index + 1, index, elements.size)
            newElements[index] = element
            return SmallPersistentVector(newElements)
        }

        val newArray = elements.copyOf(size)
        elements.copyInto(newArray, index + 1, index, size - 1)
        newArray[index] = element

        val tail = elements[31]
        val newTail = arrayOfNulls<Any?>(32)
        newTail[0] = tail
        return LargePersistentVector(newArray, newTail, size + 1, 0)
    }

    override fun add(element: T): PersistentVector<T> {
        val elements = elements
        // If we have a small-sized vector, we can try to grab a spot
        if (elements.size < 32) {
            // The copy has one extra null slot at the end, which is then filled with the element.
            val newElements = elements.copyOf(size + 1)

            newElements[elements.size] = element as Any?
            return SmallPersistentVector(newElements as Array<Any?>)
        }

        // At 32 elements the existing array becomes the root as is, without a copy; the code here
        // only ever writes into fresh arrays.
        val newTail = arrayOfNulls<Any?>(32)
        newTail[0] = element
        return LargePersistentVector(elements, newTail, size + 1, 0)
    }

    /**
     * The result stays small only if the combined size fits in 32. For example, 30 + 3 = 33 goes
     * through the builder.
     */
    override fun addAll(elements: Collection<T>): PersistentVector<T> {
        if (size + elements.size <= 32) {
            val newElements = this.elements.copyOf(size + elements.size)
            var pos = this.elements.size
            for (element in elements) {
                newElements[pos++] = element
            }

            return SmallPersistentVector(newElements)
        }

        val builder = builder()
        builder.addAll(elements)
        return builder.build()
    }

    override fun get(index: Int): T {
        ListIndexChecks.checkElementIndex(index, elements.size)
        return elements[index] as T
    }

    override fun builder(): PersistentVectorBuilder<T> {
        return PersistentVectorBuilder(this, null, elements, 0)
    }

    /**
     * Elements for which the predicate returns true are dropped. The copy starts at the first
     * match, and later kept elements are packed behind it. For example, [a, b, c, d] with b
     * matching copies at i = 1 and then writes c and d, giving [a, c, d].
     */
    override fun filter(predicate: (T) -> Boolean): PersistentVector<T> {
        val elements = elements
        var newArray: Array<Any?>? = null
        var newArrayIndex = elements.size

        for (i in elements.indices) {
            val element = elements[i]
            if (predicate(element as T)) {
                if (newArray == null) {
                    newArray = elements.copyOf(size)
                    newArrayIndex = i
                }
            } else if (newArray != null) {
                newArray[newArrayIndex++] = element
            }
        }
        // If recomputed array is identical to the current one, then we don't need to build a new vector
        if (newArrayIndex == size) return this

        if (newArrayIndex == 0) return EMPTY as PersistentVector<T>
        val filteredArray = arrayOfNulls<Any?>(newArrayIndex)
        System.arraycopy(newArray, 0, filteredArray, 0, newArrayIndex)

        return SmallPersistentVector(filteredArray)
    }

    override fun lastIndexOf(element: T): Int {
        val elements = elements

        // Null is matched with == null, and any other element by its own equals, scanning from the
        // end. The method returns -1 when there is no match.
        if (element == null) {
            for (i in elements.indices.reversed()) {
                if (elements[i] == null) return i
            }
        } else {
            for (i in elements.indices.reversed()) {
                if (element == elements[i]) return i
            }
        }

        return -1
    }

    override fun indexOf(element: T): Int = elements.indexOf(element)

    override fun listIterator(index: Int): ListIterator<T> {
        ListIndexChecks.checkPositionIndex(index, elements.size)
        return PersistentVectorIterator(elements, index, elements.size)
    }

    override fun removeAt(index: Int): PersistentVector<T> {
        ListIndexChecks.checkElementIndex(index, elements.size)
        if (elements.size == 1) return EMPTY as PersistentVector<T>

        // Note the result is one-element smaller so we don't need to check against the threshold.
        val elements = elements
        val newElements = elements.copyOf(elements.size - 1)

        // Shifts everything after index one slot left, over the removed element.
        elements.copyInto(newElements, index, index + 1, elements.size)
        return SmallPersistentVector(newElements)
    }

    override fun set(index: Int, element: T): PersistentVector<T> {
        ListIndexChecks.checkElementIndex(index, size)
        val elements = elements
        val newArray = elements.copyOf(elements.size)
        newArray[index] = element

        return SmallPersistentVector(newArray)
    }

    companion object {
        /**
         * Shared empty vector, returned unchecked as PersistentVector of any element type.
         */
        val EMPTY = SmallPersistentVector<Nothing>(emptyArray())
    }
}
