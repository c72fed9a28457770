/*
 * Runs a suspending block with the scope and an earlier exception. If the block throws a different
 * exception object, the earlier one is attached to it as suppressed before rethrowing. The
 * identity check avoids self-suppression, which Throwable.addSuppressed rejects.
 */
package unnamed

internal object CoroutineUtils {
    @JvmStatic
    suspend fun callWithRecovery(
        scope: ValueCollector,
        block: suspend (ValueCollector, Throwable?) -> Unit,
        prevException: Throwable?
    ) {
        try {
            block(scope, prevException)
        } catch (e: Throwable) {
            if (prevException != null && prevException !== e) {
                e.addSuppressed(prevException)
            }
            throw e
        }
    }
}
