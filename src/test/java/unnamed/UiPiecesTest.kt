/*
 * Robolectric tests for value helpers, the drawer and drag pieces, task and dispatch objects
 * chosen by an integer kind, the activity-result registry, scroll capture, the input loop and
 * coroutine toolkit jobs. TestClock delivers frames at once inside runBlocking. runJob runs a job
 * body with that clock and a scope handle in its context, so suspend bodies finish without real
 * waiting. noop is a continuation whose result is ignored, for constructors that ask for one.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.os.Handler
import android.view.*
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.garvira.vpn.FreshApp
import java.util.function.Consumer
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiPiecesTest {
    @get:Rule val freshApp = FreshApp()

    private val noop = Continuation<Any?>(EmptyCoroutineContext) {}

    /** Frames 16 ms apart, without waiting; the [frames]th cancels [job]. */
    private class TestClock(val frames: Int = Int.MAX_VALUE, val job: Job? = null) : FrameClock {
        var count = 0
        /**
         * Yields first so other coroutines can run, then counts the frame; the frame time is count
         * times 16 ms in nanoseconds, so the first is 16,000,000, and the frames-th call cancels
         * job before its frame is delivered.
         */
        override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R {
            yield()
            if (++count == frames) job?.cancel()
            return onFrame(count * 16_000_000L)
        }
    }

    /**
     * A ScopeHandle that holds nothing but the context it is given.
     */
    private class Handle(override val coroutineContext: CoroutineContext) : ScopeHandle

    /** Runs a UsageTrackerJob body as its callers do, with a scope handle. */
    private fun runJob(job: UsageTrackerJob, clock: TestClock = TestClock(), handle: Job = Job()) =
        runBlocking(clock) { SuspendIntrinsics.invokeBlock(job, Handle(coroutineContext + handle)) }

    @Test
    fun valuePiecesKeepTheirRules() {
        val top = object : Insets {
            override fun top(density: Density) = density.toPx(24f).toInt()
            override fun left(density: Density, direction: LayoutDirection) = 0
            override fun bottom(density: Density) = 0
            override fun right(density: Density, direction: LayoutDirection) = 0
        }
        val more = object : Insets by top { override fun top(density: Density) = 30 }
        // At density 1 top is 24 and more is 30, and 24 minus 30 is held at 0; at density 2 top is
        // 48, giving 18.
        assertEquals(0, InsetsDifference(top, more).top(Density(1f)))
        assertEquals(18, InsetsDifference(top, more).top(Density(2f)))
        // A missing local fails by name; the handler is the main thread's.
        val missing = runCatching { DefaultLocalValue.LocalWindowInfo.invoke() }.exceptionOrNull()
        assertTrue(missing!!.message!!.contains("LocalWindowInfo"))
        // Robolectric runs tests on its main thread, so the handler's looper is the current one.
        assertTrue((DefaultLocalValue.MainHandler.invoke() as Handler).looper.isCurrentThread)
        // Every data unit the presets build keeps eight bits a byte.
        UnitPresets.BYTE
        // Reading BYTE first makes the presets run, which fills UnitGroup.data before the loop
        // reads it; each unit's bits must be exactly eight times its bytes.
        for (unit in UnitGroup.data.units) assertEquals(unit.name, unit.bytes * 8, unit.bits, 0.0)
    }

    @Test
    fun drawerElementMakesAndReconfiguresItsDrawerNode() {
        val axis = DragAxis(vertical = true)
        val origin = OriginSpec(0f, 300f)
        val drags = InteractionScope()
        val element = DrawerElement(origin, drags, axis, MotionSpec(), SwipeDirection.Forward, true, false)
        val node = element.create()
        // The axis is vertical, so the x of 7 is ignored and a pull of 50 moves 50.
        assertEquals(50f, node.onDrag(Velocity2D.pack(7f, 50f)), 0f)
        // 400 more from 50 would pass the 300 bound, so only the remaining 250 is taken.
        assertEquals(250f, node.onDrag(Velocity2D.pack(0f, 400f)), 0f)
        assertTrue(drags.isDragged)
        // Disabling through the element ends the drag it reported.
        DrawerElement(origin, drags, axis, MotionSpec(), SwipeDirection.Forward, false, false).update(node)
        assertFalse(drags.isDragged)
        assertEquals(0f, node.onDrag(Velocity2D.pack(0f, -10f)), 0f)
    }

    @Test
    fun lambdaTasksDoTheirKindsJobs() {
        // 1: the outline follows size and density.
        val outline = OutlineNode(OutlineNode.RoundedCorners(4f))
            .updateOutline(NodeDrawScope(NodeDrawScope.CanvasArea(40f, 20f), LayoutDirection.Ltr, Density(2f)))!!
        // The radius of 4 at density 2 becomes 8 px.
        assertEquals(8f, outline.radius, 0f)
        // 2: groups are (key, parent, size, object key, first slot).
        val held = Any()
        // Group 0 has key 100, no parent, size 2 and slots from 0; group 1 has key 200, parent 0,
        // object key 0 and slots from 1. held sits in slot 2, so its trace starts with (200, 1),
        // then the parent (100, null), then the composer's own frame.
        val table = GroupTable(intArrayOf(100, -1, 2, -1, 0, 200, 0, 1, 0, 1), 2, arrayOf("a", "b", KeyedWrapper(held)), 3, arrayOf("key"))
        val probe = CompositionProbe(CompositionProbe.Composer(table, "T", listOf(TraceBuilder.Frame(1, null))))
        assertEquals(listOf(TraceBuilder.Frame(200, 1), TraceBuilder.Frame(100, null), TraceBuilder.Frame(1, null)), probe.find(held).frames)
        // key is object key 0, the key of group 1, so that group is found with no slot offset.
        assertEquals(TraceBuilder.Frame(200, null), probe.find("key").frames.first())
        assertTrue(probe.find(Any()).frames.isEmpty())
        // 9: a binding makes its value once.
        var made = 0
        val binding = LambdaTask(9, ProviderKey("p"), ProviderFactory { ++made }).invoke() as ProviderBinding
        // Reading value twice still calls the factory only once.
        assertEquals(1, binding.value)
        assertEquals(binding.value, made)
        // 10: pending work calls back once none is left.
        val work = PendingWork().apply { begin(); begin() }
        var done = 0
        repeat(2) { work.end { done++ } }
        // Two begins need two ends; only the second end, which leaves no pending work, calls back.
        assertEquals(1, done)
        // 12: every element, across groups.
        val set = ObserverSet()
        (1..20).forEach { set.add(it) }
        set.remove(7)
        val seen = HashSet<Any?>()
        LambdaTask(12, set, ItemCollector { seen.add(it) }).invoke()
        // The twenty elements are spread over groups, and removing 7 leaves the other nineteen for
        // the collector.
        assertEquals((1..20).toSet() - 7, seen)
        // 18: dismissing a waiting screen drops its entries and the hold.
        val stack = ScreenStack()
        var released = 0
        stack.activeKey = ScreenKey("home")
        stack.entries += listOf(ScreenStack.Entry(ScreenKey("ad"), 1), ScreenStack.Entry(ScreenKey("home"), 2))
        stack.listenerHandle = ScreenStack.Handle { _, _ -> released++ }
        // home is the active screen, not a waiting one, so dismissing it leaves both entries.
        stack.dismiss(ScreenKey("home"))
        assertEquals(2, stack.entries.size)
        stack.dismiss(ScreenKey("ad"))
        assertEquals(listOf(ScreenKey("home")), stack.entries.map { it.key })
        // Dismissing ad, which is waiting, removes its entry and releases the hold once.
        assertEquals(1, released)
    }

    @Test
    fun resultLauncherDeliversResultsOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val registry = ResultRegistry(activity)
        val results = ArrayList<Any?>()
        val callback = MutableStateFlow<Any?>({ r: Any? -> results.add(r) })
        fun register(): LauncherHolder = LauncherHolder().also {
            MultiplexLambda(it, registry, "vpn", ResultContract(), callback, 0).invoke(null)
        }
        val holder = register()
        holder.launch(Intent("x"))
        val code = shadowOf(activity).nextStartedActivityForResult.requestCode
        // The request code of the started activity is what routes this result to the vpn callback.
        assertTrue(registry.dispatchResult(code, Activity.RESULT_OK, null))
        assertEquals(Activity.RESULT_OK, (results.single() as ResultEntry).resultCode)
        // A result with no callback waits for the next registration.
        registry.keyToCallback.remove("vpn")
        // With the callback removed, the cancelled result is kept rather than lost.
        registry.dispatchResult(code, Activity.RESULT_CANCELED, null)
        register()
        // Registering again reuses the same request code and delivers the held result at once, as
        // the second entry in results.
        assertEquals(code, registry.keyToCode["vpn"])
        assertEquals(Activity.RESULT_CANCELED, (results.last() as ResultEntry).resultCode)
        assertEquals(2, results.size)
    }

    @Test
    fun dragEventsAccumulateAlongTheAxis() {
        val input = GestureInput()
        fun touch(action: Int, y: Float) = input.onTouch(MotionEvent.obtain(0L, 10L, action, 0f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0f)
        touch(MotionEvent.ACTION_MOVE, 12f)
        // The touches move 20 px down in total; the reversed vertical axis turns that into -20 in
        // value.
        touch(MotionEvent.ACTION_MOVE, 20f)
        val last = Ref.ObjectRef<Any?>().apply { element = DragEvent(0L, 0L) }
        val (value, moved) = Ref.FloatRef() to Ref.BooleanRef()
        val step = MultiplexLambda(input, last, value, DragAxis(vertical = true, reverse = true), moved, 1)
        assertEquals(true, step.invoke(0f))
        assertEquals(true, step.invoke(-12f))
        assertEquals(-20f, value.element, 0f)
        // Passing the value already reached reports no further movement.
        assertEquals(false, step.invoke(-20f))
    }

    @Test
    fun anchoredValueAnimatesToItsTargetAndReportsIt() = runBlocking {
        val state = AnchoredValueState("closed", mapOf("closed" to 0f, "open" to 100f))
        val reported = ArrayList<Any?>()
        val onChanged = MutableStateFlow<Any?>({ v: Any? -> reported.add(v) })
        val spec = MutableStateFlow<Any?>(AnimationConfig(durationMillis = 32L))
        // Both calls animate to open, but onChanged hears open only once, and the offset ends at
        // the anchor's 100.
        SuspendIntrinsics.invokeBlock(ServerActionLambda("open", state, spec, onChanged, null, 0), this)
        SuspendIntrinsics.invokeBlock(ServerActionLambda("open", state, spec, onChanged, null, 0), this)
        assertEquals(100f, state.offset.value, 0f)
        assertEquals(listOf<Any?>("open"), reported)
    }

    @Test
    fun scrollCaptureBringsTheAreaIntoView() {
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 100, 50) }
        val helper = ScrollCaptureHelper(view, CoroutineScope(Dispatchers.Unconfined))
        val session = ScrollCaptureSession(Surface(SurfaceTexture(false)), Rect(0, 0, 100, 50), Point())
        var captured: Rect? = null
        helper.onScrollCaptureImageRequest(session, android.os.CancellationSignal(), Rect(0, 80, 100, 120), Consumer { captured = it })
        assertEquals(Rect(0, 80, 100, 120), captured)
        // The area ends at y 120 on a view 50 tall, so the view scrolls by 120 minus 50, which is
        // 70, to bring it in.
        assertEquals(70, view.scrollY)
    }

    @Test
    fun inputLoopDeliversToTheTargetItWaitedFor() {
        val (first, second) = ArrayList<Any?>() to ArrayList<Any?>()
        val loop = InputEventLoop(EventTarget { first.add(it) })
        val scope = CoroutineScope(Dispatchers.Unconfined + Job())
        loop.start(scope)
        loop.post("a")
        // The loop was already waiting on the first target when it changed, so b still goes there,
        // while c goes to the new one.
        loop.target = EventTarget { second.add(it) }
        loop.post("b")
        loop.post("c")
        // Kind 0 hands d straight to the current target, outside the loop.
        LambdaTask(0, loop.target, "d").invoke()
        assertEquals(listOf<Any?>("a", "b"), first)
        assertEquals(listOf<Any?>("c", "d"), second)
        scope.cancel()
        assertNull(loop.activeJob)
    }

    @Test
    fun dispatchFunctionsEndInteractionsAndTellObservers() {
        val source = MutableSharedFlow<Interaction>(replay = 8)
        val manager = ViewInteractions(CoroutineScope(Dispatchers.Unconfined), source)
        val press = manager.press()
        val hover = manager.hoverEnter()
        fun enabled(flag: Boolean) =
            DispatchFunction(1, manager, ViewInteractions::class.java, "setEnabled", "", 0, 0).invoke(flag)
        enabled(false)
        // The first two replayed items are the press and the hover themselves; what follows are
        // their ends.
        val ends = source.replayCache.drop(2)
        // Disabling ends the press with CANCEL and the hover with EXIT, in that order, and clears
        // what the manager tracked.
        assertEquals(listOf(Interaction.CANCEL, Interaction.EXIT), ends.map { it.kind })
        assertEquals(listOf(press, hover), ends.map { it.origin })
        assertTrue(manager.entries.isEmpty())
        assertNull(manager.current)
        manager.source = null
        // Enabling again with no source gives the manager a new one.
        enabled(true)
        assertTrue(manager.source != null)
        // Kind 3: observers hear their own changed names.
        val registry = ObserverRegistry()
        val heard = HashMap<String, Set<Any?>>()
        registry.addObserver({ heard["pair"] = it }, listOf(1, 2), listOf("a", "b"))
        registry.addObserver({ heard["one"] = it }, listOf(3), listOf("c"))
        registry.addObserver({ heard["other"] = it }, listOf(4), listOf("d"))
        DispatchFunction(1, registry, ObserverRegistry::class.java, "onIdsChanged", "", 0, 3).invoke(setOf(2, 3))
        // Each observer hears only the names of its own changed ids: id 2 is b for pair, id 3 is c
        // for one, and other hears nothing.
        assertEquals(mapOf("pair" to setOf<Any?>("b"), "one" to setOf<Any?>("c")), heard)
    }

    @Test
    fun toolkitJobsDoTheirKindsJobs() {
        // 2: the owner gets its value and what its source emits.
        val got = ArrayList<Any?>()
        runJob(UsageTrackerJob(FlowOwner(flowOf(1, 2), { 0 }, { got.add(it) }), noop, 2))
        // The owner takes the initial 0, then the 1 and 2 that the flow emits.
        assertEquals(setOf<Any?>(0, 1, 2), got.toSet())
        // 5: the sheet springs back; 11: progress runs to its mark.
        val sheet = FloatAnimatable(120f)
        runJob(UsageTrackerJob(SheetOffsetHolder(sheet), noop, 5))
        assertEquals(0f, sheet.value, 0f)
        val progress = FloatAnimatable(0f)
        runJob(UsageTrackerJob(progress, noop, 11))
        assertEquals(0.7222222f, progress.value, 1e-6f)
        // 6: scrolling elsewhere stops the prefetch and remeasures.
        val list = ListScrollState()
        var remeasured = 0
        list.remeasurement = ListScrollState.Remeasurement { remeasured++ }
        val prefetch = Job().also { list.prefetchState.current = it }
        val scroll = object : ScrollScope {}
        UsageTrackerJob(list, 3, noop).invoke(scroll, noop)
        assertTrue(prefetch.isCancelled)
        // Scrolling to index 3 cancels the running prefetch, sets the index and asks for one
        // remeasure.
        assertEquals(3, list.scrollPosition.indexState.getIntValue())
        assertEquals(1, remeasured)
        // 8: frames are awaited for as long as the scope is active.
        val handle = Job()
        val clock = TestClock(frames = 3, job = handle)
        runJob(UsageTrackerJob(null, noop, 8), clock, handle)
        // The clock cancels handle on its third frame, which ends the job after three frames.
        assertEquals(3, clock.count)
        // 12: the handler runs over its node and takes its events.
        var action = -1
        val node = PointerInputNode(PointerInputEventHandler { scope, cont ->
            SuspendCalls.call(cont) { action = (scope as PointerInputNode).awaitPointerEvent().actionMasked }
        })
        runBlocking {
            // runBlocking runs launched coroutines only when this one suspends, so the down event
            // is dispatched before the handler starts waiting, and the handler must still receive
            // it.
            val running = launch { SuspendIntrinsics.invokeBlock(UsageTrackerJob(node, noop, 12), Handle(coroutineContext)) }
            node.dispatchPointerEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            running.join()
        }
        assertEquals(MotionEvent.ACTION_DOWN, action)
    }
}
