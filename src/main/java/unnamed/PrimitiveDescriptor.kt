/*
 * Describes a primitive serial type by name and kind alone. It reports zero elements and is never
 * nullable or inline, and every element accessor throws IllegalStateException through error().
 */
package unnamed

/**
 * Descriptor of a primitive type; it has no elements.
 */
class PrimitiveDescriptor(
    override val serialName: String,
    override val kind: PrimitiveType,
) : ElementDescriptor {
    override val elementsCount: Int get() = 0
    override val isNullable: Boolean get() = false
    override val annotations: List<Annotation> get() = emptyList()
    override fun getElementAnnotations(index: Int): List<Annotation> {
        error("Primitive descriptor does not have elements")
    }

    override fun getElementDescriptor(index: Int): ElementDescriptor {
        error("Primitive descriptor does not have elements")
    }

    override fun getElementIndex(name: String): Int {
        error("Primitive descriptor does not have elements")
    }

    override fun getElementName(index: Int): String {
        error("Primitive descriptor does not have elements")
    }

    override fun isElementOptional(index: Int): Boolean {
        error("Primitive descriptor does not have elements")
    }

    override val isInline: Boolean get() = false

    /**
     * Equality and the hash both use serialName and kind, so equal descriptors hash alike.
     * toString shows only the name, so descriptors that differ in kind print the same.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is PrimitiveDescriptor && serialName == other.serialName && kind == other.kind

    override fun hashCode(): Int = 31 * kind.hashCode() + serialName.hashCode()

    override fun toString(): String = "PrimitiveDescriptor($serialName)"
}
