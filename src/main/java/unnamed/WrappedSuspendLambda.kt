/*
 * Wraps a two-argument block as a resumable two-state coroutine. The first run calls block with
 * the value stored by create and the continuation, and a resume at label 1 only checks for
 * failure. With kind 0, the block's result, whether returned directly or delivered on resume, must
 * be a ResultHolder. Its marker is set completed and the holder is returned, while any other kind
 * discards the result and returns Unit.
 */
package unnamed

/**
 * Suspend block that calls [block] with its argument; with [kind] 0 the returned holder is also marked completed.
 */
class WrappedSuspendLambda(
    @JvmField val block: Function2<Any?, Any?, Any?>,
    completion: Continuation?,
    @JvmField val kind: Int,
) : SuspendTask(2, completion),
    Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    /**
     * Holds the value passed to create as the block's argument. invokeSuspend's own result
     * parameter shadows it.
     */
    @JvmField
    var result: Any? = null

    override fun create(completion: Continuation, value: Any?): Continuation {
        // kind is narrowed to 0 or 1, so a lambda built with kind 5 makes copies with kind 1.
        val c = WrappedSuspendLambda(block, completion, if (kind == 0) 0 else 1).apply { result = value }
        return c
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> (create(p2 as Continuation, p1 as ResultHolder?) as WrappedSuspendLambda).invokeSuspend(Unit)
            else -> (create(p2 as Continuation, p1 as WorkScope?) as WrappedSuspendLambda).invokeSuspend(Unit)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        var result = result
        val COROUTINE_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                when (this.label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val argument = this.result as ResultHolder?
                        label = 1
                        result = block.invoke(argument, this)
                        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                    }
                    else -> {
                        ProxyLogger.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // On the resume path, result is the value the block finally produced, so it too
                // must be a ResultHolder.
                val holder = result as ResultHolder
                holder.marker.completed.set(true)
                return holder
            }
            else -> {
                when (label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        val scope = this.result as WorkScope?
                        label = 1
                        if (block.invoke(scope, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                    }
                    else -> {
                        ProxyLogger.fail("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                return Unit
            }
        }
    }
}
