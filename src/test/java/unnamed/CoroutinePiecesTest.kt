/*
 * Runs hand-written coroutine state machines and their helpers the way their callers start them,
 * then checks results, resumption order, cancellation and what happens to locks and scopes on
 * failure. Many bodies share one class and pick their behaviour from an Int kind, so each test
 * names the kinds it covers and feeds them the arguments that kind expects. Most tests run inside
 * runBlocking on the test thread, where a single yield() lets a launched child reach its first
 * suspension before the test goes on.
 */
package unnamed

import android.app.Application
import android.os.*
import android.view.Choreographer
import java.io.IOException
import java.time.Duration
import java.util.concurrent.FutureTask
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The hand-written coroutine bodies and their helpers, each started the way its caller starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CoroutinePiecesTest {
    /**
     * Casts a suspend lambda to the raw Function2 (argument, continuation) shape that the lambda
     * wrappers invoke.
     */
    @Suppress("UNCHECKED_CAST")
    private fun fn2(block: suspend (Any?) -> Any?) = block as Function2<Any?, Any?, Any?>

    /**
     * Returns whatever the block threw, or null; runCatching also catches CancellationException.
     */
    private suspend fun fails(block: suspend () -> Any?): Throwable? = runCatching { block() }.exceptionOrNull()

    /** Started as UsageTracker.startTicker starts kind 0: built over the caller's continuation. */
    private suspend fun runJob(target: Any?, kind: Int): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> UsageTrackerJob(target, c, kind).invokeSuspend(Unit) }

    /**
     * A fake connection whose outcome depends only on the attempt number.
     */
    private fun connection(open: (Int) -> Boolean) = object : Connection {
        override suspend fun open(request: LaunchRequest, attempt: Int) = open(attempt)
    }

    @Test
    fun threadLocalContextSetsAndRestores() = runBlocking {
        val local = ThreadLocal<String?>().apply { set("outer") }
        val element = ThreadLocalContext<String?>("inner", local)
        assertEquals("inner", withContext(Dispatchers.IO + element) { local.get() })
        withContext(element) {
            // After the yield the coroutine may resume, and the element sets its value again on
            // resumption.
            yield()
            assertEquals("inner", local.get())
            assertSame(element, coroutineContext[ThreadLocalKey(local)])
        }
        // Leaving the context restores the value that was there before.
        assertEquals("outer", local.get())
        // Removing its own key from a single element leaves the empty context.
        assertSame(EmptyCoroutineContext, element.minusKey(ThreadLocalKey(local)))
    }

    @Test
    fun callWithRecoveryAttachesTheEarlierFailure() = runBlocking {
        val earlier = IllegalStateException("earlier")
        val sink = MutableStateFlow<Any?>(null)
        val thrown = fails {
            // The block reports the earlier failure's message and then throws a new IOException,
            // which comes back with the earlier failure attached as suppressed.
            CoroutineUtils.callWithRecovery(ValueCollector(0, sink), { scope, prev -> scope.emit(prev?.message); throw IOException() }, earlier)
        }
        assertEquals("earlier", sink.value)
        assertSame(earlier, thrown!!.suppressed.single())
        // When the block rethrows the earlier failure itself, it comes back unchanged with nothing
        // suppressed, since an exception cannot suppress itself.
        assertSame(earlier, fails { CoroutineUtils.callWithRecovery(ValueCollector(0, sink), { _, prev -> throw prev!! }, earlier) })
        assertEquals(0, earlier.suppressed.size)
    }

    @Test
    fun retryingLaunchRetriesFailsAndIsSuperseded() = runBlocking {
        val owner = RetryOwner()
        // The handler swallows failures of launched jobs so runBlocking is not failed, and
        // SupervisorJob keeps one job's failure from cancelling the others.
        val scope = CoroutineScope(coroutineContext + SupervisorJob() + CoroutineExceptionHandler { _, _ -> })
        // Succeeds only on attempt 3 with a 1 ms retry delay, so the launch ends after exactly 3
        // attempts.
        owner.launch(scope, LaunchRequest("node"), connection { it == 3 }, 1)
        owner.awaitLaunch()
        assertEquals(3, owner.attempts)
        assertFalse(owner.active || owner.retrying)

        // With 2 given in the request and no attempt succeeding, the job stops after 2 attempts
        // and ends cancelled.
        val dead = owner.launch(scope, LaunchRequest("dead", 2), connection { false }, 1)
        dead.join()
        assertTrue(dead.isCancelled)
        assertEquals(2, owner.attempts)

        // A 60 s retry delay keeps this launch waiting after its first failure. The next launch
        // supersedes it, and the first ends cancelled.
        val stuck = owner.launch(scope, LaunchRequest("stuck"), connection { false }, 60_000)
        while (owner.attempts != 1) yield()
        owner.launch(scope, LaunchRequest("next"), connection { true }, 1).join()
        stuck.join()
        assertTrue(stuck.isCancelled)
    }

    @Test
    fun wrappedSuspendLambdaKinds() = runBlocking {
        val holder = ResultHolder("v")
        // Kind 0 returns its argument and marks the holder's marker completed. Kind 1 hands the
        // scope to the block and returns Unit, dropping the block's own result.
        assertSame(holder, SuspendIntrinsics.invokeBlock(WrappedSuspendLambda(fn2 { delay(1); it }, null, 0), holder))
        assertTrue(holder.marker.completed.get())
        var seen: Any? = null
        val scope = WorkScope(this)
        assertEquals(Unit, SuspendIntrinsics.invokeBlock(WrappedSuspendLambda(fn2 { seen = it; delay(1); "dropped" }, null, 1), scope))
        assertSame(scope, seen)
    }

    @Test
    fun rewardSuspendJobDeliversAndPosts() = runBlocking {
        val loader = SuspendAdLoader()
        val target = ClosableScope(Dispatchers.Unconfined)
        val reward = Ref.IntRef()
        // The launched grant resumes the suspended reward job with 5.
        launch { loader.grant(5) }
        rewardSuspendJob(reward, loader, "gift", true, target)
        assertEquals(5, reward.element)
        assertEquals("gift", withTimeout(5000) { target.received.receive() })
        // The loader also records a completion event: the key's hash code, the amount and the key.
        assertEquals(CompletionEvent("gift".hashCode(), 5, "gift"), loader.events.next())
        target.close()
        // Once the target scope is closed, posting to it throws IllegalStateException.
        assertTrue(fails { rewardSuspendJob(reward, loader, "late", true, target) } is IllegalStateException)
    }

    @Test
    fun dispatchEventsPrefersTheNewerItem() = runBlocking {
        val channel = Channel<Any?>(Channel.UNLIMITED)
        listOf(1, 2, 3).forEach { channel.trySend(it) }
        channel.close()
        val handled = mutableListOf<Any?>()
        val state = MutableStateFlow<Any?>(null)
        coroutineScope { dispatchEvents(this, channel, { item, first, _ -> first.value = item; handled += item }, state, state) }
        // Item 1 is skipped because item 2 was already queued behind it; 2 and 3 are handled, and
        // the state ends at 3.
        assertEquals(listOf(2, 3), handled)
        assertEquals(3, state.value)
    }

    @Test
    fun runMutationCancelsTheOldHolder() = runBlocking {
        val mutator = Mutator()
        // The first holder suspends forever. The second runMutation cancels it, runs its own
        // block, then clears current and releases the mutex.
        val first = launch { runMutation(this, mutator) { awaitCancellation() } }
        yield()
        assertEquals("second", async { runMutation(this, mutator) { "second" } }.await())
        assertTrue(first.isCancelled)
        assertNull(mutator.current.get())
        assertFalse(mutator.mutex.isLocked)
    }

    @Test
    fun case2FollowsSharingCommands() = runBlocking {
        val shared = MutableStateFlow<Any?>(0f)
        // Kind 2 handles one sharing command per call. START copies the flow into shared and
        // leaves its last value, 2f. STOP keeps the value, and STOP_AND_RESET_REPLAY_CACHE puts
        // back the initial 0f.
        suspend fun run(command: SharingCommand) =
            SuspendIntrinsics.invokeBlock(ServerActionLambda(flowOf(1f, 2f), shared, 0f, null, 2), command)
        run(SharingCommand.START)
        assertEquals(2f, shared.value)
        run(SharingCommand.STOP)
        assertEquals(2f, shared.value)
        run(SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        assertEquals(0f, shared.value)
    }

    @Test
    fun case3SharesEagerlyLazilyWhileSubscribed() = runBlocking {
        val source = MutableStateFlow<Any?>(1f)
        val sharing = Job()
        fun share(started: SharingStarted) = MutableStateFlow<Any?>(0f).also {
            // Kind 3 shares source into the flow according to started. Eagerly copies at once,
            // while lazily and whileSubscribed wait for the first subscriber, here the first{}
            // calls. With whileSubscribed(0, 0) the value drops back to 0f as soon as that
            // subscriber leaves, since no stop timeout or replay expiry delays it.
            CoroutineHelpers.launch(this + sharing, null, ServerActionLambda(started, source, it, 0f, null, 3), 3)
        }
        val eager = share(SharingStartedPresets.eagerly)
        val lazy = share(SharingStartedPresets.lazily)
        val whileSubscribed = share(SharingStartedPresets.whileSubscribed(0, 0))
        withTimeout(5000) {
            while (eager.value != 1f) yield()
            assertEquals(0f, lazy.value)
            assertEquals(0f, whileSubscribed.value)
            lazy.first { it == 1f }
            whileSubscribed.first { it == 1f }
            source.value = 2f
            while (lazy.value != 2f || eager.value != 2f) yield()
            while (whileSubscribed.value != 0f) delay(1)
        }
        sharing.cancel()
    }

    @Test
    fun cases6And10RunUnderTheLock() = runBlocking {
        val lock = SuspendingLock()
        val target = ClosableScope(coroutineContext)
        fun case6(payload: String) = ServerActionLambda(null, null, lock, ScopedBlock(target, payload, null), null, 6)
        // With the lock already held, kind 6 must wait, so nothing reaches the target until
        // unlock.
        lock.mutex.lock()
        val waiting = async { SuspendIntrinsics.invokeBlock(case6("p"), this) }
        yield()
        assertTrue(target.received.tryReceive().isFailure)
        lock.mutex.unlock()
        assertEquals("p", target.received.receive())
        waiting.await()
        assertFalse(lock.isLocked)
        target.close()
        // When the target is closed, kind 6 throws, but the lock is still released.
        assertTrue(fails { SuspendIntrinsics.invokeBlock(case6("q"), this) } is IllegalStateException)
        assertFalse(lock.isLocked)

        val owner = MutexOwner()
        owner.mutex.mutex.lock()
        // Kind 10 waits on the owner's mutex. A failing block surfaces as IllegalStateException,
        // since error() throws one, and the mutex is left unlocked.
        val result = async { SuspendIntrinsics.invokeBlock(ServerActionLambda(null, null, owner, fn2 { "done" }, null, 10), this) }
        yield()
        assertFalse(result.isCompleted)
        owner.mutex.mutex.unlock()
        assertEquals("done", result.await())
        assertTrue(fails { SuspendIntrinsics.invokeBlock(ServerActionLambda(null, null, owner, fn2 { error("boom") }, null, 10), this) } is IllegalStateException)
        assertFalse(owner.mutex.isLocked)
    }

    @Test
    fun case7RunsAnIoTask() = runBlocking {
        val owner = IoTaskOwner()
        val target = ClosableScope(coroutineContext)
        val block = ServerActionLambda(null, owner, IoTaskParams("io-task"), ScopedBlock(target, "io", null), null, 7)
        // Kind 7 runs the block as an IO task. Afterwards the owner counts one finished task and
        // none running.
        assertEquals(Unit, SuspendIntrinsics.invokeBlock(block, this))
        assertEquals("io", target.received.receive())
        assertEquals(1, owner.finished.get())
        assertEquals(0, owner.running.get())
    }

    @Test
    fun trackerJobKinds1379ReturnWhatTheyAwait() = runBlocking {
        // Kind 1 returns the suspend block's result, kind 3 joins a Job and returns Unit, kind 7
        // awaits a wrapped request and rethrows its failure, and kind 9 returns what the Loader
        // produced.
        val block: suspend () -> Any? = { delay(1); 42 }
        assertEquals(42, runJob(block, 1))
        val job = Job()
        val joining = async { runJob(job, 3) }
        yield()
        assertFalse(joining.isCompleted)
        job.complete()
        assertEquals(Unit, joining.await())
        val request = PendingRequest()
        val answer = async { runJob(RequestWrapper(request), 7) }
        yield()
        request.complete("answer")
        assertEquals("answer", answer.await())
        assertTrue(fails { runJob(RequestWrapper(PendingRequest().apply { fail(IOException()) }), 7) } is IOException)
        assertEquals("loaded", runJob(Loader { delay(1); "loaded" }, 9))
    }

    @Test
    fun choreographerDispatcherRunsFrameWaits() {
        val main = Choreographer.getInstance()
        val thread = HandlerThread("frames").apply { start() }
        // Choreographer instances are per looper thread, so this one is fetched by posting a task
        // to the other thread's handler.
        val other = FutureTask { Choreographer.getInstance() }.also { Handler(thread.looper).post(it) }.get()
        val state = ChoreographerState(main)
        val shared = ChoreographerFrameDispatcher(main, state)
        // This dispatcher's state belongs to the other thread's choreographer, so its waits are
        // not added to the shared state's pending list.
        val own = ChoreographerFrameDispatcher(main, ChoreographerState(other))
        val scope = CoroutineScope(Dispatchers.Unconfined)
        var cancelledRan = false
        val a = scope.async { shared.withFrameNanos { it } }
        val b = scope.async { shared.withFrameNanos { it } }
        val c = scope.async { own.withFrameNanos { it } }
        scope.async { shared.withFrameNanos { cancelledRan = true } }.cancel()
        scope.async { own.withFrameNanos { cancelledRan = true } }.cancel()
        // Only a and b remain pending in the shared state; the cancelled wait was removed, and a
        // single frame is scheduled for both.
        assertEquals(2, state.pendingFrameCallbacks.size)
        assertTrue(state.frameScheduled)
        // 50 ms of main-looper time runs the frame. All three waits complete, cancelled callbacks
        // never run and the scheduled flag clears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertTrue(a.isCompleted && b.isCompleted && c.isCompleted)
        assertFalse(cancelledRan || state.frameScheduled)
        // Waits served by the same frame receive the same frame time.
        runBlocking { assertEquals(a.await(), b.await()) }
        thread.quit()
    }
}
