/*
 * Exposes Math.min as a static function that MinFunction can reference.
 */
package unnamed

/** Owner of the `min` function that [MinFunction] refers to. */
object IntMath {
    @JvmStatic
    fun min(a: Int, b: Int): Int = Math.min(a, b)
}
