/*
 * Runs one pass of a launch body through the owner's gate as a two-state coroutine, then tidies
 * the owner. The first run marks the owner retrying and hands the gate a LaunchBody tied to the
 * scope's job. If the gate suspends, a later resume continues at label 1. On success or failure,
 * retrying and active are cleared and the owner's handle is finished.
 */
package unnamed

import java.util.concurrent.CancellationException

/**
 * Runs the launch body through the owner's gate, then clears the owner's flags and finishes its handle,
 * passing on a cancellation if one occurred.
 */
class RetryingLaunchLambda(
    @JvmField val owner: RetryOwner,
    @JvmField val request: LaunchRequest,
    @JvmField val connection: Connection,
    @JvmField val delayMillis: Long,
    completion: Continuation?,
) : SuspendTask(2, completion),
    Function2<Any?, Any?, Any?> {
    @JvmField
    var scope: Any? = null

    @JvmField
    var label: Int = 0

    /**
     * A fresh copy is made per invocation, carrying the same inputs plus the scope passed as
     * value.
     */
    override fun create(completion: Continuation, value: Any?): Continuation {
        val lambda = RetryingLaunchLambda(owner, request, connection, delayMillis, completion)
        lambda.scope = value
        return lambda
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as WorkScope?
        return (create(p2 as Continuation, scope) as RetryingLaunchLambda).invokeSuspend(Unit)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val owner = this.owner
        val handle = owner.handle
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        val label = this.label
        var innerThrowable: CancellationException? = null

        if (label != 0 && label != 1) {
            ProxyLogger.fail("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        lateinit var parentJob: JobRef
        if (label == 0) {
            ResultKt.throwOnFailure(result)
            parentJob = ScopeFactory.jobOf((scope as WorkScope).context())
        }

        try {
            if (label == 0) {
                owner.retrying = true
                val gate = owner.gate
                val priority = RunPriority.Default
                val body = LaunchBody(request, owner, connection, delayMillis, parentJob, null)
                // label is set before calling the gate, so a resume after suspension takes the
                // else branch instead of rerunning the body.
                this.label = 1
                if (gate.run(priority, body, this) === suspended) {
                    return suspended
                }
            } else {
                ResultKt.throwOnFailure(result)
            }
            handle.complete()
        } catch (cancel: CancellationException) {
            innerThrowable = cancel
        } catch (throwable: Throwable) {
            owner.retrying = false
            handle.finish(null)
            owner.active = false
            throw throwable
        }

        owner.retrying = false
        handle.finish(innerThrowable)
        owner.active = false
        innerThrowable?.let { throw it }
        return Unit
    }
}
