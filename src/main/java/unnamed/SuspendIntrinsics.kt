/*
 * Lets hand-written continuation-passing bodies call kotlinx.coroutines and be called by it. Each
 * adapter takes the body as its continuation, starts the real suspend call through
 * SuspendCalls.call, and returns either the call's value or the suspend marker, so the body can
 * save its label and return. In the other direction, invokeBlock hands a body-style block the
 * current continuation as its last argument. The file also holds a mutex wrapper, a closable
 * payload channel, and an IO task wrapper that counts tasks around a named withContext.
 */
package unnamed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Starts and resumes the hand-written bodies through the real coroutine intrinsics. A block is a
 * `FunctionN` whose last argument is the continuation, as compiled suspend lambdas are.
 */
object SuspendIntrinsics {
    /** Runs [block] on [receiver] with [completion], returning its value or the suspend marker. */
    @JvmStatic
    fun startUninterceptedOrReturn(
        block: suspend (Any?) -> Any?,
        receiver: Any?,
        completion: kotlin.coroutines.Continuation<Any?>,
    ): Any? = block.startCoroutineUninterceptedOrReturn(receiver, completion)

    /** The continuation wrapped by its dispatcher, so a resume goes through the dispatcher. */
    @JvmStatic
    fun intercepted(continuation: kotlin.coroutines.Continuation<Any?>): Resumer = Resumer(continuation.intercepted())

    /** Calls a block that takes only the continuation from real suspend code. */
    @Suppress("UNCHECKED_CAST")
    suspend fun invokeBlock(block: Function1<*, *>): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> (block as Function1<Any?, Any?>).invoke(c) }

    /** Calls a one-argument block from real suspend code. */
    @Suppress("UNCHECKED_CAST")
    suspend fun invokeBlock(block: Function2<*, *, *>, argument: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> (block as Function2<Any?, Any?, Any?>).invoke(argument, c) }

    /** Calls a two-argument block from real suspend code. */
    @Suppress("UNCHECKED_CAST")
    suspend fun invokeBlock(block: Function3<*, *, *, *>, first: Any?, second: Any?): Any? =
        suspendCoroutineUninterceptedOrReturn { c ->
            (block as Function3<Any?, Any?, Any?, Any?>).invoke(first, second, c)
        }

    /** Resumes with a plain value, or with its exception when the value is a [Failure]. */
    class Resumer(private val continuation: kotlin.coroutines.Continuation<Any?>) {
        /**
         * A Failure becomes Result.failure, so the body receives an exception.
         * CoroutineBody.resumeWith turns it back into a Failure for invokeSuspend.
         */
        fun resumeWith(value: Any?) {
            continuation.resumeWith(
                if (value is Failure) kotlin.Result.failure(value.exception) else kotlin.Result.success(value),
            )
        }
    }
}

/** Collects a flow from a body that passes itself as the continuation. */
fun kotlinx.coroutines.flow.Flow<Any?>.collect(
    collector: FlowCollector<Any?>,
    continuation: kotlin.coroutines.Continuation<Any?>,
): Any? {
    val flow = this
    // collect with one argument is Flow's own suspend member, so this does not call the
    // two-argument extension again.
    return SuspendCalls.call(continuation) { flow.collect(collector) }
}

/** Receives from a channel for a body that passes itself as the continuation. */
fun <E> ReceiveChannel<E>.receive(continuation: kotlin.coroutines.Continuation<Any?>): Any? {
    val channel = this
    // Suspends until an element arrives. On a closed channel receive throws, and the body is
    // resumed with that failure.
    return SuspendCalls.call(continuation) { channel.receive() }
}

object BuildersKt {
    /** `withContext(context) { block(this) }` for a body that passes itself as the continuation. */
    @JvmStatic
    fun withContext(
        context: CoroutineContext,
        block: Function2<*, *, *>,
        continuation: kotlin.coroutines.Continuation<Any?>,
    ): Any? = SuspendCalls.call(continuation) {
        // The block gets withContext's scope as its argument. Its return value becomes
        // withContext's result, which reaches the body once the block and its children finish.
        kotlinx.coroutines.withContext(context) { SuspendIntrinsics.invokeBlock(block, this) }
    }
}

object CoroutineScopeKt {
    /** `coroutineScope { block(this) }` for a body that passes itself as the continuation. */
    @JvmStatic
    fun coroutineScope(block: Function2<*, *, *>, continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        SuspendCalls.call(continuation) {
            // coroutineScope returns only after every child launched in the scope completes. A
            // failing child cancels the scope, and the failure resumes the body.
            kotlinx.coroutines.coroutineScope { SuspendIntrinsics.invokeBlock(block, this) }
        }
}

object JobKt {
    /**
     * A context without a Job counts as active.
     */
    @JvmStatic
    fun isActive(context: CoroutineContext): Boolean = context.isActive

    /**
     * Throws CancellationException if the context's Job is cancelled; without a Job it does
     * nothing.
     */
    @JvmStatic
    fun ensureActive(context: CoroutineContext) = context.ensureActive()
}

object UnsupportedHelpers {
    @JvmStatic
    fun unsupported(message: String): Nothing = throw UnsupportedOperationException(message)
}

/** A lock released by whoever holds it. */
interface OwnedLock {
    fun unlock(owner: Any?)
}

/** A coroutine mutex; [lock] suspends the calling body until the lock is free. */
class SuspendingLock(@JvmField val mutex: Mutex = Mutex()) : OwnedLock {
    val isLocked: Boolean
        get() = mutex.isLocked

    /**
     * Returns the marker while another holder has the mutex. The lock is taken with a null owner.
     */
    fun lock(continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        SuspendCalls.call(continuation) { mutex.lock(null) }

    /**
     * Mutex.unlock throws IllegalStateException when the mutex is not locked, or when a non-null
     * owner differs from the one it was locked with.
     */
    override fun unlock(owner: Any?) = mutex.unlock(owner)
}

/** Something whose work runs one block at a time under [mutex]. */
class MutexOwner(@JvmField val mutex: SuspendingLock = SuspendingLock())

/**
 * A receiver that is not a SuspendingLock makes the block fail with ClassCastException.
 */
object LockBlocks {
    /** Takes the lock it is started on (a [SuspendingLock]). */
    @JvmField
    val lockFunction: suspend (Any?) -> Any? = { lock -> (lock as SuspendingLock).mutex.lock(null) }
}

/**
 * A scope that takes payloads until it is closed; [received] hands them on in order. [context]
 * is where blocks delivering to it run.
 */
class ClosableScope(@JvmField val context: CoroutineContext) {
    @JvmField
    val closed = AtomicBoolean(false)

    /**
     * Because the buffer is unlimited, deliver's send never waits for room.
     */
    private val channel = Channel<Any?>(Channel.UNLIMITED)

    val received: ReceiveChannel<Any?>
        get() = channel

    suspend fun deliver(payload: Any?) {
        // Once close has run, deliver fails with IllegalStateException carrying this message.
        check(!closed.get()) { "This scope has already been closed." }
        channel.send(payload)
    }

    fun close() {
        // compareAndSet lets only the first close close the channel. Payloads already sent stay
        // receivable, and iteration over received ends after them.
        if (closed.compareAndSet(false, true)) channel.close()
    }
}

/** A block that delivers [payload] to [target] when it runs. */
class ScopedBlock(
    @JvmField val target: ClosableScope,
    @JvmField val payload: Any?,
    completion: Continuation?,
) : Function2<Any?, Any?, Any?> {
    /** p1 is the scope the block runs in, p2 the continuation. */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        SuspendCalls.call(p2 as Continuation) { target.deliver(payload) }
}

/** Runs [block] with the scope it is given ([kind] 1: the scope of `coroutineScope`). */
class ScopedBlockRunner(
    @JvmField val block: Function2<*, *, *>,
    completion: Continuation?,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * kind is not read here. p1 is passed to the block as its one argument, and p2 must be a
     * Continuation or the cast throws.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        SuspendCalls.call(p2 as Continuation) { SuspendIntrinsics.invokeBlock(block, p1) }
}

class IoDispatcherProvider private constructor() {
    val dispatcher: CoroutineDispatcher
        get() = Dispatchers.IO

    companion object {
        @JvmField
        val INSTANCE = IoDispatcherProvider()
    }
}

/** Counts the IO tasks running for it and those that have finished. */
class IoTaskOwner {
    /**
     * running rises when a task starts and falls when it ends, while finished only rises. For
     * example, two tasks started and one ended leaves 1 and 1.
     */
    @JvmField
    val running = AtomicInteger()

    @JvmField
    val finished = AtomicInteger()
}

/** What an IO task is called; the name goes into its coroutine context. */
class IoTaskParams(@JvmField val name: String)

/**
 * Runs [block] for [owner] under the task's name, with [scope] (the caller's) as the block's
 * scope. The dispatcher is the caller's choice (`BuildersKt.withContext`).
 */
class IoTaskBlock(
    @JvmField val owner: IoTaskOwner,
    @JvmField val params: IoTaskParams,
    @JvmField val scope: Any?,
    @JvmField val block: ScopedBlock,
    completion: Continuation?,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? = SuspendCalls.call(p2 as Continuation) {
        // The increment comes before the try, so the finally below pairs each increment with one
        // decrement even when the block throws or is cancelled.
        owner.running.incrementAndGet()
        try {
            // With only a CoroutineName, withContext keeps the caller's dispatcher and Job. The
            // block gets the stored scope, not withContext's own.
            withContext(CoroutineName(params.name)) { SuspendIntrinsics.invokeBlock(block, scope) }
        } finally {
            owner.running.decrementAndGet()
            // Tasks that threw or were cancelled are counted as finished too.
            owner.finished.incrementAndGet()
        }
    }
}
