/*
 * Lets a context element set thread state without the context argument. kotlinx calls update when
 * the coroutine starts running on a thread, and restore with the returned state when it leaves;
 * both forward to the context-free pair. ThreadLocalKey is a data class, so two keys are equal
 * when they wrap the same ThreadLocal.
 */
package unnamed

import kotlin.coroutines.CoroutineContext

/**
 * A context element that sets thread state while its coroutine runs on a thread; kotlinx calls
 * the context-taking pair, which forward to the two without the context.
 */
interface ThreadContextElement<S> : kotlinx.coroutines.ThreadContextElement<S> {
    fun updateThreadContext(): S

    fun restoreThreadContext(oldState: S)

    override fun updateThreadContext(context: CoroutineContext): S = updateThreadContext()

    override fun restoreThreadContext(context: CoroutineContext, oldState: S) = restoreThreadContext(oldState)
}

/** The context key of the element that sets one [threadLocal]. */
internal data class ThreadLocalKey(val threadLocal: ThreadLocal<*>) : CoroutineContext.Key<ThreadLocalContext<*>>
