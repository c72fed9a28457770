/*
 * Small static helpers: result and coroutine-context checks, a fallback frame clock, a one-time
 * check of JSON element names per descriptor, and the ART profile version byte sequences.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.delay

object CoreUtils {
    @JvmStatic
    fun throwOnFailure(result: Any?) = ResultKt.throwOnFailure(result)

    /** Version bytes of the ART profile format, by the Android release that reads them. */
    @JvmField
    val profileVersionS = byteArrayOf('0'.code.toByte(), '1'.code.toByte(), '5'.code.toByte(), 0)

    @JvmField
    val profileVersionP = byteArrayOf('0'.code.toByte(), '1'.code.toByte(), '0'.code.toByte(), 0)

    @JvmField
    val profileVersionOMr1 = byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '9'.code.toByte(), 0)

    @JvmField
    val profileVersionO = byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '5'.code.toByte(), 0)
}

object Failures {
    @JvmStatic
    fun noSuchElement(): Nothing = throw NoSuchElementException()
}

object ContextChecks {
    /** False once the context's job has finished or been cancelled; a context without a job stays active. */
    @JvmStatic
    fun isActive(context: CoroutineContext): Boolean = JobKt.isActive(context)
}

object Helpers {
    /** Frames every 16 ms, for contexts that carry no [FrameClock]. */
    private val timerClock = object : FrameClock {
        // Each frame waits 16 ms from the call and then reports the current nanoTime as the frame
        // time. It is not tied to any display refresh.
        override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R {
            delay(16)
            return onFrame(System.nanoTime())
        }
    }

    /** The context's [FrameClock], or a 16 ms timer when it has none. */
    @JvmStatic
    fun frameClock(context: CoroutineContext): FrameClock = context[FrameClock] ?: timerClock

    /**
     * Checks once per descriptor that its element names are distinct, since each becomes a key of
     * the same JSON object.
     */
    @JvmStatic
    fun prepareNames(format: JsonFormat, descriptor: Descriptor) {
        // A descriptor is added to the set only after all its names pass, so a failing descriptor
        // is checked again on its next use.
        if (descriptor in format.checkedDescriptors) return
        val seen = HashSet<String>()
        for (index in 0 until descriptor.elementsCount()) {
            val name = descriptor.elementName(index)
            // check throws IllegalStateException on the first repeated name. For example, the
            // names a, b, a fail at index 2.
            check(seen.add(name)) { "Element name '$name' appears twice in ${descriptor.serialName()}" }
        }
        format.checkedDescriptors.add(descriptor)
    }
}

object EmptyValues {
    @JvmField
    val EMPTY: Map<String, Any?> = emptyMap()
}
