/*
 * Describes serializable types for a format: element queries take an element index, and
 * getElementIndex maps an element's name back to that index. PrimitiveType lists the kinds
 * primitive descriptors use.
 */
package unnamed

/** Describes a serializable type: its name, kind and elements. */
interface ElementDescriptor {
    val serialName: String
    val kind: Any
    val elementsCount: Int
    val isNullable: Boolean
    val isInline: Boolean
    val annotations: List<Annotation>

    fun getElementAnnotations(index: Int): List<Annotation>

    fun getElementDescriptor(index: Int): ElementDescriptor

    fun getElementIndex(name: String): Int

    fun getElementName(index: Int): String

    fun isElementOptional(index: Int): Boolean
}

/** The kinds of a [PrimitiveDescriptor]. */
enum class PrimitiveType { BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, STRING }
