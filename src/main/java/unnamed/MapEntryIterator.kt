/*
 * A cursor moves from -1 up to lastIndex, and next() returns this same object each time. The valid
 * flag guards every entry accessor and is set by next() and cleared by remove(). Key, value and
 * setValue read and write through the map at the current index. They therefore reflect the map at
 * call time, not a copy.
 */
package unnamed

/**
 * Iterates an [IndexedMap] by index and serves as the current entry itself.
 */
class MapEntryIterator(@JvmField val map: IndexedMap) : MutableIterator<Any?>, MutableMap.MutableEntry<Any?, Any?> {
    @JvmField
    var valid: Boolean = false

    @JvmField
    var lastIndex: Int = map.entryCount - 1

    @JvmField
    var index: Int = -1

    override fun equals(other: Any?): Boolean {
        if (valid) {
            if (other is Map.Entry<*, *>) {
                if (other.key == map.keyAt(index) && other.value == map.valueAt(index)) {
                    return true
                }
            }
            return false
        }
        Errors.throwIllegalState("This container does not support retaining Map.Entry objects")
        return false
    }

    override val key: Any?
        get() {
            if (valid) {
                return map.keyAt(index)
            }
            Errors.throwIllegalState("This container does not support retaining Map.Entry objects")
            return null
        }

    override val value: Any?
        get() {
            if (valid) {
                return map.valueAt(index)
            }
            Errors.throwIllegalState("This container does not support retaining Map.Entry objects")
            return null
        }

    override fun hasNext(): Boolean {
        return index < lastIndex
    }

    override fun hashCode(): Int {
        if (valid) {
            val entryKey = map.keyAt(index)
            val entryValue = map.valueAt(index)
            // The hash follows the Map.Entry rule: the key hash XOR the value hash, with null
            // counting as 0.
            return (entryKey?.hashCode() ?: 0) xor (entryValue?.hashCode() ?: 0)
        }
        Errors.throwIllegalState("This container does not support retaining Map.Entry objects")
        return 0
    }

    override fun next(): Any? {
        if (hasNext()) {
            index++
            valid = true
            return this
        }
        Failures.noSuchElement()
        return null
    }

    override fun remove() {
        if (valid) {
            map.removeAt(index)
            // Stepping back makes the following next() revisit the same index. For example, index
            // 1 and lastIndex 4 become 0 and 3.
            index--
            lastIndex--
            valid = false
            return
        }
        Errors.throwIllegalStateWithoutMessage()
    }

    override fun setValue(newValue: Any?): Any? {
        if (valid) {
            return map.setValueAt(index, newValue)
        }
        Errors.throwIllegalState("This container does not support retaining Map.Entry objects")
        return null
    }

    override fun toString(): String {
        return "$key=$value"
    }
}
