package unnamed

import kotlin.jvm.internal.Ref

/**
 * Stores the count awaited from [loader] in [reward], then runs a [ScopedBlock] in the
 * context of [scope]. When [notifyOnFinish] is set, a [CompletionEvent] carrying the
 * payload hash, the count and the payload is posted to the loader's events.
 */
suspend fun rewardSuspendJob(
    reward: Ref.IntRef,
    loader: SuspendAdLoader,
    payload: Any?,
    notifyOnFinish: Boolean,
    scope: ClosableScope
) {
    // The awaited value must be a Number; it is narrowed to Int and kept in reward so the caller
    // can read it.
    reward.element =
        (loader.pendingCount().awaitValue() as Number).toInt()

    val coroutineScope = scope.context
    // A closed scope gets no block and no completion event, only the failure log.
    if (scope.closed.get()) {
        ProxyLogger.fail("This scope has already been closed.")
    } else {
        ScopeRunner.runIn(
            coroutineScope,

            ScopedBlock(scope, payload, null)
        )
        // Posted after the block is handed to the runner; a null payload hashes as 0.
        if (notifyOnFinish) loader.events.post(
            CompletionEvent(payload?.hashCode() ?: 0, reward.element, payload)
        )
    }
}
