/*
 * Describes what the per-second session ticker needs from the connection manager, and starts that
 * ticker. startTicker launches a coroutine whose body is a UsageTrackerJob of kind 0, with the
 * launched coroutine's continuation as its completion, so the ticker's end or failure ends the
 * Job. The two adapters let that body call disconnect and checkNodeStatuses with itself as the
 * continuation.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * What the per-second session ticker (UsageTrackerJob kind 0) works on: the connection manager's session
 * state, its time store, whether the session runs on expired time, and its reminders.
 */
interface UsageTracker {
    val state: MutableStateFlow<VpnSessionState>

    /** True while a session runs on expired time, in its grace period. */
    val rewardPlayback: Boolean

    val quotaStore: TimeStore

    val notifier: PushRecallManager

    fun disconnect(userInitiated: Boolean)

    /** Probes the current node and refreshes or disconnects when it is due. */
    suspend fun checkNodeStatuses()

    /** [disconnect] for a body that passes its own continuation; it never suspends. */
    fun disconnect(userInitiated: Boolean, continuation: Continuation): Any? {
        disconnect(userInitiated)
        // Returning Unit rather than the marker means a caller such as the ticker goes on without
        // waiting.
        return Unit
    }

    companion object {
        fun checkNodeStatuses(tracker: UsageTracker, continuation: Continuation): Any? =
            SuspendCalls.call(continuation) { tracker.checkNodeStatuses() }

        /** Starts the ticker in [scope]; it ends by itself once the session is no longer connected. */
        fun startTicker(tracker: UsageTracker, scope: CoroutineScope): Job = scope.launch {
            // If the body returns a value, the launched coroutine ends at once. If it returns the
            // marker, the coroutine stays suspended until the body resumes this continuation.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                UsageTrackerJob(tracker, continuation, 0).invokeSuspend(Unit)
            }
        }
    }
}

/** A coroutine scope handed to the hand-written bodies. */
interface ScopeHandle : CoroutineScope {
    fun scopeContext(): CoroutineContext = coroutineContext
}
