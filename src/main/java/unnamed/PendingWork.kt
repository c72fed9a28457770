/*
 * Small collaborators that share no state: PendingWork counts running work items and hands each
 * end to a LambdaTask. BackfillSession lets only the first of several racing finish calls through.
 * ValueResolver prefers an explicit value over a computed one, and ProviderBinding creates its
 * value on first read.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

// Small collaborators of LambdaTask's kinds.

/** Takes the elements LambdaTask 12 finds in an [ObserverSet]. */
fun interface ItemCollector {
    fun collect(item: Any?)
}

fun interface WorkCallback {
    fun invoke()
}

/** Work items still running; [WorkCallback]s given to [end] run once none are left (LambdaTask 10). */
class PendingWork {
    @JvmField
    val counter = AtomicInteger()

    fun begin(): Int = counter.incrementAndGet()

    /**
     * Decrements first and only then builds the task with this tracker and the callback, so the
     * task always sees the lowered count.
     */
    fun end(onComplete: WorkCallback) {
        counter.decrementAndGet()
        LambdaTask(10, this, onComplete).invoke()
    }
}

/** A back-fill ad wait: ends once, with the first reason given. */
class BackfillSession(private val onFinish: (String) -> Unit) {
    private val finished = AtomicBoolean()

    fun finishWith(reason: String): Boolean {
        // compareAndSet lets exactly one caller through across threads: finishWith("loaded") then
        // finishWith("backfill_timeout") calls onFinish once, with "loaded", and the second call
        // returns false.
        if (!finished.compareAndSet(false, true)) return false
        onFinish(reason)
        return true
    }
}

/** The timeout of a back-fill wait: LambdaTask 3 ends the session with "backfill_timeout". */
class BackfillState {
    @JvmField
    var timeoutTask: Runnable? = null
}

enum class ResolveMode {
    /** The explicit value, else the fallback's. */
    DEFAULT,
}

/** A value given explicitly ([hasExplicit]) or computed by [fallback]. */
class ResolveSource(@JvmField val explicit: Any?, @JvmField val hasExplicit: Boolean, @JvmField val fallback: () -> Any?)

object ValueResolver {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun resolve(source: ResolveSource, mode: ResolveMode): Any? = if (source.hasExplicit) source.explicit else source.fallback()
}

/** Names what a [ProviderBinding] provides. */
data class ProviderKey(val name: String)

fun interface ProviderFactory {
    fun create(params: Map<Any?, Any?>): Any?
}

/** Binds [key] to what [factory] makes from [params], made once on first use. */
class ProviderBinding(@JvmField val key: ProviderKey, @JvmField val params: Map<Any?, Any?>, @JvmField val factory: ProviderFactory) {
    /**
     * Kotlin's default lazy is synchronized, so create runs once across threads when it succeeds;
     * if it throws, the next read tries again.
     */
    val value: Any? by lazy { factory.create(params) }
}
