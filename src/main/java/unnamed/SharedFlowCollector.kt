package unnamed

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A mutable state flow; [j] sets a new value only while the current one is the expected one. */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class SharedFlowCollector(initial: Any?) : MutableStateFlow<Any?> by MutableStateFlow(initial) {
    fun j(expect: Any?, update: Any?): Boolean = compareAndSet(expect, update)
}

/** State-flow factory. */
object rq6 {
    @JvmStatic
    fun c(initial: Any?): SharedFlowCollector = SharedFlowCollector(initial)
}

/**
 * The read-only side of a [SharedFlowCollector]. PushRecallManager keeps one of the pending push
 * action (a VpnAction, null when none): the screen that acts on an action hands it to [consume].
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class b42(private val source: SharedFlowCollector) : StateFlow<Any?> by source {
    /** Clears [value] if it is still the one that was acted on; false if it changed meanwhile. */
    fun consume(value: Any?): Boolean = source.j(value, null)
}

/** Empty values. */
object gg0 {
    /** The empty map. */
    @JvmField
    val d: Map<String, Nothing> = emptyMap()
}

/** Activity counts. */
object ad {
    /** Activities started and not stopped (ForegroundTracker keeps the count). */
    @JvmStatic
    val e: Int get() = ForegroundTracker.foregroundCount
}
