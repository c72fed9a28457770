/*
 * Gives the hand-written coroutine bodies their base. A CoroutineBody reruns invokeSuspend on
 * every resume, sees a thrown exception as a Failure value, and passes its final value or
 * exception on to its completion. SuspendCalls starts a real suspend lambda with the body as its
 * continuation, so the lambda's value or the suspend marker comes straight back to the body.
 */
package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The hand-written coroutine bodies resume through the real Kotlin continuation. */
typealias Continuation = kotlin.coroutines.Continuation<Any?>

/** The marker a body returns when it has suspended. */
object CoroutineSingletons {
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}

/** A failed outcome as the bodies see it; [ResultKt.throwOnFailure] throws its exception. */
class Failure(@JvmField val exception: Throwable) : Serializable {
    /**
     * Two Failures are equal when their exceptions are equal. For a Throwable that does not
     * override equals, that means the same instance.
     */
    override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception

    override fun hashCode(): Int = exception.hashCode()

    override fun toString(): String = "Failure($exception)"
}

object ResultKt {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }
}

/**
 * The state-machine base: [resumeWith] runs [invokeSuspend] and, unless it suspended again,
 * resumes [completion] with what it returned or threw.
 */
abstract class CoroutineBody(
    @JvmField val arity: Int,
    @JvmField val completion: kotlin.coroutines.Continuation<Any?>?,
) : kotlin.coroutines.Continuation<Any?> {
    /**
     * Without a completion the context is empty, so calls that look for a Job or dispatcher find
     * none.
     */
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: kotlin.Result<Any?>) {
        // A failed resume arrives as a Failure, so each step must check the value with
        // throwOnFailure before using it.
        val value = result.exceptionOrNull()?.let { Failure(it) } ?: result.getOrNull()
        val outcome = try {
            val returned = invokeSuspend(value)
            // After the marker nothing is forwarded. The suspended call resumes this body later,
            // and invokeSuspend continues from the stored label.
            if (returned === CoroutineSingletons.COROUTINE_SUSPENDED) return
            kotlin.Result.success(returned)
        } catch (e: Throwable) {
            kotlin.Result.failure(e)
        }
        val next = completion
        if (next != null) {
            next.resumeWith(outcome)
        } else {
            // With no completion, a failure is rethrown to whoever resumed the body, and a success
            // value is dropped.
            outcome.getOrThrow()
        }
    }
}

abstract class SuspendLambda(arity: Int, completion: Continuation?) : CoroutineBody(arity, completion) {
    /**
     * Unlike SuspendTask, a SuspendLambda without its own create fails when create is called.
     */
    open fun create(completion: Continuation?, value: Any?): Continuation =
        throw UnsupportedOperationException("create(Any?;Continuation) has not been overridden")
}

abstract class SuspendTask(arity: Int, completion: Continuation?) : CoroutineBody(arity, completion) {
    abstract fun create(completion: Continuation, value: Any?): Continuation
}

/** Calls a real suspend function from a body that passes itself as the continuation. */
object SuspendCalls {
    @JvmStatic
    fun <T> call(continuation: kotlin.coroutines.Continuation<Any?>, block: suspend () -> T): Any? {
        @Suppress("UNCHECKED_CAST")
        return block.startCoroutineUninterceptedOrReturn(continuation as kotlin.coroutines.Continuation<T>)
    }
}

object DelayKt {
    /**
     * kotlinx's delay returns at once, without suspending, for zero or negative millis.
     */
    @JvmStatic
    fun delay(millis: Long, continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        SuspendCalls.call(continuation) { kotlinx.coroutines.delay(millis) }
}

object Delays {
    @JvmStatic
    fun delayMillis(millis: Long, continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        DelayKt.delay(millis, continuation)
}

/** The throws the generated bodies make. */
object ThrowHelpers {
    @JvmStatic
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)

    @JvmStatic
    fun noWhenBranchMatched(): Nothing = throw NoWhenBranchMatchedException()
}

object Errors {
    @JvmStatic
    fun throwIllegalState(message: String): Nothing = ThrowHelpers.illegalState(message)

    @JvmStatic
    fun throwIllegalStateWithoutMessage(): Nothing = throw IllegalStateException()

    @JvmStatic
    fun noWhenBranchMatched(): Nothing = ThrowHelpers.noWhenBranchMatched()
}
