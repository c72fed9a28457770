/*
 * Gives the kind of a serialized class or enum, and its element names and annotations by index. Of
 * backs these answers with a list of name and annotation pairs. alternateNames returns a map from
 * extra names to element indexes. NamingChecks guards that alternate names are in use, and
 * MapLookup.require tells an absent key apart from a key mapped to null.
 */
package unnamed

/** The shape of a serialized class or enum: its kind and its elements' names and annotations. */
interface FieldDescriptor {
    fun kind(): FieldKind

    fun elementCount(): Int

    fun elementName(index: Int): String

    fun elementAnnotations(index: Int): List<Any>

    /**
     * The names JSON input may use for the elements besides their own (LambdaTask 8): each
     * alternate name to its element's index. Throws [NameConflictException] when two elements
     * claim one name.
     */
    @Suppress("UNCHECKED_CAST")
    fun alternateNames(config: FormatConfig): Map<String, Int> = LambdaTask(8, this, config).invoke() as Map<String, Int>

    /** A descriptor from a list of elements, each a name and its annotations. */
    class Of(
        private val serialName: String,
        private val kind: FieldKind,
        private val elements: List<Pair<String, List<Any>>>,
    ) : FieldDescriptor {
        override fun kind(): FieldKind = kind

        override fun elementCount(): Int = elements.size

        // An index outside the list throws IndexOutOfBoundsException.
        override fun elementName(index: Int): String = elements[index].first

        override fun elementAnnotations(index: Int): List<Any> = elements[index].second

        // For example, a descriptor named Server with elements host and port prints "Server(host,
        // port)".
        override fun toString(): String = "$serialName(${elements.joinToString { it.first }})"
    }
}

enum class FieldKind { CLASS, OBJECT, ENUM, LIST, MAP }

/** Extra names an element may be read under. */
class AlternateNames(vararg names: String) {
    /**
     * Copies the vararg into a list, so later changes to the caller's array do not show.
     */
    private val values = names.toList()

    fun names(): List<String> = values
}

/** The JSON format's settings that naming depends on. */
data class FormatConfig(val useAlternativeNames: Boolean = true)

/** Two elements of one descriptor claim the same name. */
class NameConflictException(message: String) : IllegalArgumentException(message)

object NamingChecks {
    /** Alternate names are read only when the format uses them. */
    @JvmStatic
    fun verify(config: FormatConfig, descriptor: FieldDescriptor) {
        // check throws IllegalStateException with this message when alternative names are off.
        check(config.useAlternativeNames) { "Alternative names are turned off in $config; $descriptor has no names map" }
    }
}

object MapLookup {
    /** The value of [key], which must be in [map]. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <K, V> require(key: K, map: Map<K, V>): V =
        if (map.containsKey(key)) map[key] as V else throw NoSuchElementException("Key $key is missing in the map.")
}
