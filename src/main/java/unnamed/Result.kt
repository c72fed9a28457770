/*
 * Wraps a raw value that is a Failure on error. Equality, hash and text all come from that value,
 * and exceptionOrNull pulls the exception out of a Failure.
 */
package unnamed

import java.io.Serializable

/**
 * Holds either a successful value or a [Failure].
 */
class Result<out T>(
    public val value: Any?,
) : Serializable {
    override fun equals(other: Any?): Boolean = other is Result<*> && value == other.value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = if (value is Failure) value.toString() else "Success($value)"

    public companion object {
        fun exceptionOrNull(value: Any?): Throwable? = (value as? Failure)?.exception
    }
}
