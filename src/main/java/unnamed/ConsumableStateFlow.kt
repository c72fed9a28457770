package unnamed

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The read-only side of a [MutableStateFlow]. PushRecallManager keeps one of the pending push
 * action (a VpnAction, null when none): the screen that acts on an action hands it to [consume].
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class ConsumableStateFlow(private val source: MutableStateFlow<Any?>) : StateFlow<Any?> by source {
    /** Clears [value] if it is still the one that was acted on; false if it changed meanwhile. */
    fun consume(value: Any?): Boolean = source.compareAndSet(value, null)
}
