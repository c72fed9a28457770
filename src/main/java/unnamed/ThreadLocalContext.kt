/*
 * Coroutine context element that puts value into threadLocal whenever its coroutine runs on a
 * thread. updateThreadContext returns the thread's previous value, and restoreThreadContext must
 * later be given that same value to put it back. The key wraps the ThreadLocal, and get and
 * minusKey match only that key. Because fold applies the operation to this element alone, the
 * element acts as a one-entry context.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class ThreadLocalContext<T>(
    val value: T,
    val threadLocal: ThreadLocal<T>
) : ThreadContextElement<T> {
    override val key: CoroutineContext.Key<*> = ThreadLocalKey(threadLocal)

    override fun updateThreadContext(): T {
        val oldState = threadLocal.get()
        threadLocal.set(value)
        return oldState
    }

    override fun restoreThreadContext(oldState: T) {
        threadLocal.set(oldState)
    }

    override fun <T> fold(initial: T, operation: (T, CoroutineContext.Element) -> T): T {
        return operation(initial, this)
    }

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        @Suppress("UNCHECKED_CAST")
        return if (this.key == key) this as E else null
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return if (this.key == key) EmptyCoroutineContext else this
    }

    override fun plus(context: CoroutineContext): CoroutineContext = super.plus(context)
    override fun toString(): String = "ThreadLocal(value=$value, " +
        "threadLocal = $threadLocal)"
}
