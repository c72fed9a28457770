/*
 * Wraps a string key with value equality: two instances are equal exactly when their key strings
 * are equal, and hashCode is the string's hash.
 */
package unnamed

class OpaqueKey(val key: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OpaqueKey) return false

        if (key != other.key) return false

        return true
    }

    override fun hashCode(): Int {
        return key.hashCode()
    }

    override fun toString(): String {
        return "OpaqueKey(key=$key)"
    }
}
