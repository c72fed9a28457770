/*
 * Runs a connect-with-retry loop as a coroutine. RetryOwner.launch marks itself active and starts
 * a RetryingLaunchLambda on the given scope. LaunchBody calls Connection.open repeatedly, stores
 * the attempt count in the owner, waits delayMillis after each failure, and throws after
 * maxAttempts. Gate lets one run hold it at a time by priority and cancels the run it supersedes.
 * Waiters keeps the continuations of awaitLaunch callers until complete or finish drains them.
 */
package unnamed

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

enum class RunPriority { Default, High }

/** What to open: [name] for messages, at most [maxAttempts] tries. */
class LaunchRequest(@JvmField val name: String, @JvmField val maxAttempts: Int = Int.MAX_VALUE) {
    init {
        // The default of Int.MAX_VALUE means practically no limit; zero or negative values throw
        // IllegalArgumentException.
        require(maxAttempts >= 1) { "maxAttempts must be at least 1" }
    }
}

/** Opens what a [LaunchRequest] names; false asks for another try. */
interface Connection {
    suspend fun open(request: LaunchRequest, attempt: Int): Boolean
}

/** The job of a scope, if it has one. */
class JobRef(@JvmField val job: Job?) {
    val isActive: Boolean
        get() = job?.isActive ?: true

    fun ensureActive() {
        job?.ensureActive()
    }
}

object ScopeFactory {
    @JvmStatic
    fun jobOf(context: CoroutineContext): JobRef = JobRef(context[Job])
}

/** The scope a launch runs in. */
class WorkScope(private val scope: CoroutineScope) : CoroutineScope by scope {
    fun context(): CoroutineContext = coroutineContext
}

/** A value handed along a chain of blocks; [marker] records that the chain has completed. */
class ResultHolder(@JvmField val value: Any?, @JvmField val marker: Marker = Marker()) {
    class Marker {
        @JvmField
        val completed = AtomicBoolean(false)
    }
}

/**
 * Tries [connection] for [request] until it opens, [delayMillis] apart, while [parentJob] is
 * active; fails after the request's last attempt. Counts the tries in [owner].
 */
class LaunchBody(
    @JvmField val request: LaunchRequest,
    @JvmField val owner: RetryOwner,
    @JvmField val connection: Connection,
    @JvmField val delayMillis: Long,
    @JvmField val parentJob: JobRef,
    completion: Continuation?,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = SuspendCalls.call(p1 as Continuation) { run() }

    private suspend fun run() {
        var attempt = 0
        while (true) {
            // Checked before every try, so a cancelled parent stops the loop with
            // CancellationException before the next open.
            parentJob.ensureActive()
            attempt++
            owner.attempts = attempt
            if (connection.open(request, attempt)) return
            // With maxAttempts 3 and every open failing, tries 1 and 2 are each followed by a
            // delay and try 3 throws "...after 3 attempts", for a total wait of two delays.
            if (attempt >= request.maxAttempts) {
                throw IllegalStateException("${request.name}: no connection after $attempt attempts")
            }
            delay(delayMillis)
        }
    }
}

/**
 * Runs retrying launches ([RetryingLaunchLambda]) one at a time through [gate]. [active] is set
 * from [launch] until the launch ends, [retrying] while its body runs; [handle] wakes the callers
 * waiting for the launch to end.
 */
class RetryOwner {
    @JvmField
    val gate = Gate()

    @JvmField
    val handle = Waiters()

    @Volatile
    @JvmField
    var active = false

    @Volatile
    @JvmField
    var retrying = false

    /** Tries made by the latest launch. */
    @Volatile
    @JvmField
    var attempts = 0

    fun launch(scope: CoroutineScope, request: LaunchRequest, connection: Connection, delayMillis: Long): Job {
        // Set before the coroutine starts, so active reads true as soon as launch returns.
        active = true
        val body = RetryingLaunchLambda(this, request, connection, delayMillis, null)
        return scope.launch { SuspendIntrinsics.invokeBlock(body, WorkScope(this)) }
    }

    /** Suspends until the next launch ends: normally, or with its cancellation. */
    suspend fun awaitLaunch() = handle.await()

    /**
     * One run at a time: a run of the same or higher priority cancels the current one, a lower
     * one is refused with a cancellation.
     */
    class Gate {
        private class Run(val priority: RunPriority, val job: Job)

        private val current = AtomicReference<Run?>(null)
        private val mutex = Mutex()

        fun run(priority: RunPriority, body: Function1<*, *>, continuation: kotlin.coroutines.Continuation<Any?>): Any? =
            SuspendCalls.call(continuation) { runExclusive(priority) { SuspendIntrinsics.invokeBlock(body) } }

        suspend fun <R> runExclusive(priority: RunPriority, block: suspend () -> R): R = coroutineScope {
            // coroutineScope gives each run its own Job, which a later run can cancel.
            val run = Run(priority, coroutineContext[Job]!!)
            while (true) {
                val previous = current.get()
                // Enum order makes High greater than Default: a Default run meets a High holder
                // and is refused, while an equal or higher run replaces the holder.
                if (previous != null && previous.priority > priority) {
                    throw CancellationException("A run of higher priority holds the gate")
                }
                // If another run changed current in between, the CAS fails and the loop reads
                // current again.
                if (current.compareAndSet(previous, run)) {
                    // Cancelling does not wait for the old run; the mutex below makes this run
                    // wait until the old block has left withLock.
                    previous?.job?.cancel(kotlinx.coroutines.CancellationException("Superseded by a newer run"))
                    break
                }
            }
            mutex.withLock {
                try {
                    block()
                } finally {
                    // Clears current only if it is still this run, so a newer run that has already
                    // taken current is not erased.
                    current.compareAndSet(run, null)
                }
            }
        }
    }

    /** Callers waiting for a launch to end. */
    class Waiters {
        private val waiting = ArrayList<CancellableContinuation<Unit>>()

        suspend fun await() = suspendCancellableCoroutine { c ->
            synchronized(waiting) { waiting.add(c) }
            // Removing a cancelled waiter keeps drain from later resuming it.
            c.invokeOnCancellation { synchronized(waiting) { waiting.remove(c) } }
        }

        /** Resumes every waiter. */
        fun complete() = drain().forEach { it.resume(Unit) }

        /** Cancels the waiters still left, with [cause] when there is one. */
        fun finish(cause: Throwable?) = drain().forEach { it.cancel(cause) }

        /**
         * The copy and clear happen under the lock, and resuming happens outside it, so a caller
         * that registers during resumption waits for the next end.
         */
        private fun drain(): List<CancellableContinuation<Unit>> = synchronized(waiting) {
            waiting.toList().also { waiting.clear() }
        }
    }
}
