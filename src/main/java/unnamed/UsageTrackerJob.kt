/*
 * Runs thirteen small coroutine bodies in one continuation class, chosen by kind: the session
 * ticker, a flow merge, a Job await, a preference read, animations, a list scroll, a frame loop,
 * pointer input and direct calls. A caller invokes a prototype with a scope and a continuation;
 * invoke has create build a fresh instance bound to that continuation and starts its invokeSuspend
 * at label 0. Before each call that may suspend, a body stores its next label and returns the
 * marker if it gets one. CoroutineBody.resumeWith later reruns invokeSuspend with the call's
 * result, which the body checks against the label and rethrows if it is a Failure.
 */
package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/**
 * Shared body for several small coroutines. [kind] selects which one runs and
 * [label] holds the resume point (for kind 6 it carries the target index).
 */
class UsageTrackerJob : SuspendTask, Function2<Any?, Any?, Any?> {
    /**
     * Selects the coroutine body in create and invokeSuspend. Values 0 to 12 are used, and any
     * value not matched earlier falls through to the pointer-input body.
     */
    @JvmField
    val kind: Int

    /**
     * The object the body works on, set at construction. Kind 8 instead gets the scope passed to
     * invoke, and stores it again before each frame wait.
     */
    @JvmField
    var target: Any? = null

    /**
     * The resume point: 0 starts a run, and each body sets its next value just before a call that
     * may suspend.
     */
    @JvmField
    var label: Int = 0

    /**
     * Used for kind 6 only. Here label is the scroll target index, not a resume point. Kind 6
     * never suspends, so nothing overwrites it.
     */
    constructor(state: ListScrollState, index: Int, completion: Continuation) : super(2, completion) {
        kind = 6
        target = state
        label = index
    }

    /**
     * Builds a fresh instance with the same kind and captured target for each run. Kind 8 takes
     * the invoke argument as its target instead, and kind 6 passes the index on through label.
     */
    override fun create(completion: Continuation, value: Any?): Continuation {
        when (kind) {
            // A new instance starts at label 0 whatever label this one holds, except for kind 6. A
            // target of the wrong type fails here with ClassCastException.
            0 -> return UsageTrackerJob(target as UsageTracker, completion, 0)
            // Kind 1's target is a block that takes only the continuation.
            1 -> return UsageTrackerJob(target as Function1<*, *>, completion, 1)
            2 -> return UsageTrackerJob(target as FlowOwner, completion, 2)
            3 -> return UsageTrackerJob(target as Job, completion, 3)
            4 -> return UsageTrackerJob(target as PreferenceRepository, completion, 4)
            5 -> return UsageTrackerJob(target as SheetOffsetHolder, completion, 5)
            6 -> return UsageTrackerJob(target as ListScrollState, label, completion)
            7 -> return UsageTrackerJob(target as RequestWrapper, completion, 7)
            8 -> {
                // Kind 8 keeps the scope handed to invoke, because its loop checks that scope's
                // context on every frame.
                val job = UsageTrackerJob(2, completion)
                job.target = value
                return job
            }
            9 -> return UsageTrackerJob(target as Loader, completion, 9)
            10 -> return UsageTrackerJob(target as UpdateViewModel, completion, 10)
            11 -> return UsageTrackerJob(target as FloatAnimatable, completion, 11)
            else -> return UsageTrackerJob(target as PointerInputNode, completion, 12)
        }
    }

    /**
     * Kind 6 is started with a ScrollScope and every other kind with a ScopeHandle. Only kind 8
     * keeps the scope, and every kind starts from label 0.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            6 -> {
                // The scope is cast only to check its type; create ignores it for kind 6.
                val scope = p1 as ScrollScope
                // create does not suspend, so invoke returns what the fresh body's first step
                // returns, either a value or the marker.
                return (create(p2 as Continuation, scope) as UsageTrackerJob).invokeSuspend(Unit)
            }
            else -> {
                // A p1 that is not a ScopeHandle fails here, even for kinds whose create ignores
                // the value.
                val scope = p1 as ScopeHandle
                return (create(p2 as Continuation, scope) as UsageTrackerJob).invokeSuspend(Unit)
            }
        }
    }

    /**
     * Returns COROUTINE_SUSPENDED when a call suspended. The run is later resumed with that call's
     * result and continues at the step stored in label.
     */
    override fun invokeSuspend(result: Any?): Any? {
        when (kind) {
            0 -> {
                // The body keeps only target and label between resumes, so the tracker and its
                // state are read again on every entry.
                val tracker = target as UsageTracker
                val state = tracker.state
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                // Kind 0 resume points: 1 after the one-second delay, 2 after disconnect, 3 after
                // the node-status check. Step 3 re-enters through the connected check below before
                // the next delay.
                val step = label
                // Resumed after the one-second delay. Once throwOnFailure passes, the tick runs
                // without rechecking the connection; a cancellation arriving as a Failure ends the
                // ticker.
                if (step == 1) {
                    CoreUtils.throwOnFailure(result)
                } else {
                    if (step == 2) {
                        CoreUtils.throwOnFailure(result)
                        // Resumed after disconnect, so the ticker ends with Unit.
                        return Unit
                    }
                    // A label outside 0 to 3 means the instance was resumed without having been
                    // started, and the run fails with IllegalStateException.
                    if (step != 0 && step != 3) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // A failed node check arrives here as a Failure and ends the ticker.
                    CoreUtils.throwOnFailure(result)
                    // The ticker stops as soon as the status is no longer Connected. It re-checks
                    // this before every delay.
                    if ((state.value as VpnSessionState).status != ConnectionState.Connected) {
                        // A first run that finds the session not Connected ends without a tick or
                        // a delay.
                        return Unit
                    }
                    label = 1
                    // When delay returns the marker the run stops here, and its resume at label 1
                    // enters the loop.
                    if (Delays.delayMillis(1000L, this) === suspended) {
                        return suspended
                    }
                }
                // Ticks once per second: updates the remaining quota and the traffic figures.
                while (true) {
                    // current is kept so compareAndSet can test that the state still holds this
                    // exact value.
                    val current = state.value
                    val snapshot = current as VpnSessionState
                    val remaining: Long
                    // During reward playback the stored quota is left as it is, and only the grace
                    // counter counts down.
                    if (tracker.rewardPlayback) {
                        // The stored remaining time is copied unchanged, and the quota store is
                        // not written.
                        remaining = snapshot.remainingSeconds
                    } else {
                        val store = tracker.quotaStore
                        var now = System.currentTimeMillis()
                        // The remaining seconds are persisted every tick. active_since is moved to
                        // now only if it was already positive; a stored 0 or less stays 0.
                        remaining = store.remainingSecondsAt(now)
                        val prefs = store.prefs
                        // active_since_wall_millis defaults to 0 when absent, so a missing value
                        // is also written back as 0.
                        val activeSince = prefs.getLong("active_since_wall_millis", 0L)
                        val editor = prefs.edit().putLong("remaining_seconds", remaining)
                        if (activeSince <= 0L) {
                            now = 0L
                        }
                        editor.putLong("active_since_wall_millis", now).apply()
                    }
                    // Grace drops by one per tick and never below zero, for example 3 becomes 2
                    // and 0 stays 0.
                    val grace = if (tracker.rewardPlayback) Math.max(0L, snapshot.rewardPlaybackGraceSeconds - 1L) else 0L
                    val download = snapshot.downloadBytesPerSecond
                    var downloadStep = 3000L
                    // The step direction flips with the parity of download/3000, so the value
                    // swings back and forth. For example 6000 becomes 9000, and 9000 returns to
                    // 6000. Results below 1024 are clamped to 1024.
                    if (download / 3000L % 2L != 0L) {
                        downloadStep = -3000L
                    }
                    var nextDownload = download + downloadStep
                    // For example, 3000 gives 1, which is odd, so the step is -3000 and the result
                    // 0 is raised to 1024. 1024 gives 0, which is even, so the next value is 4024.
                    if (nextDownload < 1024L) {
                        nextDownload = 1024L
                    }
                    val upload = snapshot.uploadBytesPerSecond
                    var uploadStep = 1200L
                    // Upload uses the same parity swing with 1200. For example 2400 becomes 3600,
                    // then 2400 again, with a floor of 1024.
                    if (upload / 1200L % 2L != 0L) {
                        uploadStep = -1200L
                    }
                    // The upload floor is applied inside the copy below. For example, 1200 gives
                    // 1, which is odd, so it steps to 0 and is stored as 1024.
                    val nextUpload = upload + uploadStep
                    // If another writer changed the state since it was read, the swap fails and
                    // the loop recomputes from the new value without waiting.
                    if (state.compareAndSet(
                            current,
                            snapshot.copy(
                                remainingSeconds = remaining,
                                rewardPlaybackGraceSeconds = grace,
                                downloadBytesPerSecond = nextDownload,
                                uploadBytesPerSecond = if (nextUpload < 1024L) 1024L else nextUpload
                            )
                        )
                    ) {
                        // Without reward playback, the run disconnects when the remaining quota
                        // reaches zero; during playback, when the grace reaches zero. After
                        // disconnect it ends.
                        if (!tracker.rewardPlayback && (state.value as VpnSessionState).remainingSeconds <= 0L ||
                            tracker.rewardPlayback && (state.value as VpnSessionState).rewardPlaybackGraceSeconds <= 0L
                        ) {
                            // Label 2 is set before disconnect, so a disconnect that suspends
                            // resumes into the step that returns Unit.
                            label = 2
                            if (tracker.disconnect(false, this) === suspended) {
                                // Each break leaves the loop only to return COROUTINE_SUSPENDED.
                                break
                            }
                            // The default disconnect adapter returns Unit, so the run normally
                            // ends here without suspending.
                            return Unit
                        }
                        val notifier = tracker.notifier
                        // Read from the flow again rather than from the copy just written, so a
                        // value set by another writer since the swap is what gets checked.
                        val remainingNow = (state.value as VpnSessionState).remainingSeconds
                        // The threshold is floored at 1 so the window [1, warnAt] is never empty.
                        var warnAt = (notifier.handler as AppRemoteConfig).getLongValue("notify_warn_seconds")
                        if (warnAt < 1L) {
                            warnAt = 1L
                        }
                        // expiryCheckPending is set even when the notification is then held back, so the check
                        // passes at most once while it stays true.
                        if (!notifier.expiryCheckPending && notifier.debugChecks && 1L <= remainingNow && remainingNow <= warnAt) {
                            notifier.expiryCheckPending = true
                            // The notification is shown only when startedCount is zero or less
                            // and canShow accepts the warn_count/warn_last_shown pair with 5L.
                            if (ActivityCallbacks.startedCount <= 0 && notifier.canShow("warn_count", "warn_last_shown", 5L)) {
                                notifier.postNotification(QuotaWarningReminder.INSTANCE, PairMapKt.singletonMap(Pair("remaining_sec", remainingNow)))
                                // The show is recorded only when a notification was actually
                                // posted.
                                notifier.recordShown("warn_count", "warn_last_shown")
                            }
                        }
                        label = 3
                        // If this suspends, the resume at step 3 re-checks the connection and then
                        // delays.
                        if (UsageTracker.checkNodeStatuses(tracker, this) === suspended) {
                            break
                        }
                        // Reached when the node check returned without suspending; a status other
                        // than Connected ends the ticker here.
                        if ((state.value as VpnSessionState).status != ConnectionState.Connected) {
                            return Unit
                        }
                        // A delay that returns without suspending loops straight into the next
                        // tick.
                        label = 1
                        if (Delays.delayMillis(1000L, this) === suspended) {
                            break
                        }
                    }
                }
                // Reached only through a break, each of which follows a call that suspended.
                return suspended
            }
            1 -> {
                // Kinds 1, 7 and 9 return the called function's result directly. That result may
                // be COROUTINE_SUSPENDED; on resume at label 1 the resumed value is the result.
                var outcome: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step == 1) {
                        CoreUtils.throwOnFailure(result)
                        outcome = result
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoreUtils.throwOnFailure(result)
                    // The block receives this body as its only argument, so it resumes this body
                    // if it suspends.
                    val block = target as Function1<Any?, Any?>
                    label = 1
                    // label is already 1, so a resume from inside the block lands at the step
                    // above.
                    val value = block.invoke(this)
                    if (value !== outcome) {
                        outcome = value
                    }
                }
                return outcome
            }
            2 -> {
                val owner = target as FlowOwner
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step != 1) {
                        // Only label 1 is a valid resume point here; any other label fails with
                        // IllegalStateException, as in the other single-step kinds.
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // Resumed at label 1, which means the merged collection has ended, so the run
                    // returns Unit unless it failed.
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    // Merges the provider flow and the source flow and collects the merged flow
                    // into the owner. The run finishes only when that collection completes.
                    val provider = ValueProvider(1, owner)
                    val providerBlock = ProviderFlowBlock(provider, null)
                    val providerFlow = LambdaFlow(11, providerBlock)
                    val sourceBlock = SourceBlock(owner, null, 2)
                    val sourceFlow = BlockFlow(sourceBlock, null, 0)
                    val combined: FlowSource = MergingChannelFlow(sourceFlow, providerFlow, EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND)
                    val collector = ValueCollector(0, owner)
                    label = 1
                    // Label 1 is set first, so when collect suspends the resume lands on the step
                    // above.
                    if (combined.collect(collector, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            3 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step != 1) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    val awaitTarget = target as Job
                    label = 1
                    // awaitOn gets the captured Job and this body. Whether or not it suspends, the
                    // run ends with Unit once it returns.
                    if (Awaits.awaitOn(awaitTarget, null, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            4 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                val loaded: Any?
                if (step != 0) {
                    if (step != 1) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                    // After a suspension, the snapshot arrives as the resumed value.
                    loaded = result
                } else {
                    CoreUtils.throwOnFailure(result)
                    // Takes the first preferences snapshot. A null snapshot yields
                    // EmptyValues.EMPTY rather than null.
                    val data: Flow<PreferencesSnapshot> = (target as PreferenceRepository).holder.dataStore.data
                    label = 1
                    // firstOrNull can return the snapshot directly, and then the run continues
                    // without suspending.
                    loaded = Toolkit.firstOrNull(data, this)
                    if (loaded === suspended) {
                        return suspended
                    }
                }
                val snapshot = loaded as PreferencesSnapshot?
                return if (snapshot != null) snapshot.asMap() else EmptyValues.EMPTY
            }
            5 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step != 1) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    // Springs the sheet offset back to 0f. If the run is resumed after suspending
                    // here, it only rethrows a failure and returns Unit.
                    val animatable = (target as SheetOffsetHolder).animatable
                    val goal: Float? = 0.0f
                    val spec = Toolkit.spring(0.0f, 400.0f, 0.5f, 1)
                    label = 1
                    // animateTo gets this body as its continuation, and the run ends with Unit
                    // once the spring animation returns, whether it suspended or not.
                    if (Animations.animateTo(animatable, goal, spec, EndBlock(20), this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            6 -> {
                // Runs start to finish without suspending, which is why label is free to hold the
                // index.
                CoreUtils.throwOnFailure(result)
                val scrollState = target as ListScrollState
                val index = label
                // scrollPosition holds the index and offset states that are compared with the
                // target below.
                val position = scrollState.scrollPosition
                // The prefetch is cancelled only when the target differs from the current index or
                // the offset is not zero. Re-requesting the position already shown keeps it.
                if (position.indexState.getIntValue() != index || position.offsetState.getIntValue() != 0) {
                    val prefetch = scrollState.prefetchState
                    prefetch.cancel()
                    // current is cleared after cancel, so no handle to the cancelled prefetch is
                    // kept.
                    prefetch.current = null
                }
                // The request always goes out, even when the target equals the current position.
                position.requestPosition(index, 0)
                // The key from the old position is cleared after the new index and zero offset are
                // stored.
                position.lastKnownKey = null
                val remeasure = scrollState.remeasurement
                // With no remeasurement attached, only the requested position is stored.
                if (remeasure != null) {
                    remeasure.forceRemeasure()
                }
                return Unit
            }
            7 -> {
                var outcome: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step == 1) {
                        CoreUtils.throwOnFailure(result)
                        outcome = result
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoreUtils.throwOnFailure(result)
                    // The request is taken from the wrapper on each first step, not cached in this
                    // body.
                    val request: PendingRequest = (target as RequestWrapper).request
                    label = 1
                    // await gets this body as its continuation, and its value, or the marker, is
                    // what the run returns.
                    val value = request.await(this)
                    if (value !== outcome) {
                        outcome = value
                    }
                }
                return outcome
            }
            8 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                val scope: ScopeHandle
                if (step != 0) {
                    if (step != 1) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // The scope is recovered from target, which is set again before every
                    // suspension.
                    scope = target as ScopeHandle
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    // On a first run, target already holds the scope, set by create from the
                    // invoke argument.
                    scope = target as ScopeHandle
                }
                // Waits frame after frame while the scope stays active.
                var outcome: Any?
                while (true) {
                    // The loop ends only when the scope's context is inactive. A frame wait that
                    // completes without suspending loops straight to the next check.
                    if (!ContextChecks.isActive(scope.scopeContext())) {
                        outcome = Unit
                        break
                    }
                    val frameBlock = FrameBlock(27)
                    // Stored before suspending so the resumed step can find the scope again.
                    target = scope
                    label = 1
                    // This body's context is its completion's context, so the frame clock comes
                    // from the coroutine that started the loop.
                    val callerContext: CoroutineContext = this.context
                    // While awaitFrame waits it returns the marker, and the resume at label 1
                    // rechecks the scope before the next frame.
                    if (Helpers.frameClock(callerContext).awaitFrame(frameBlock, this) === suspended) {
                        outcome = suspended
                        break
                    }
                }
                return outcome
            }
            9 -> {
                var outcome: Any? = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step == 1) {
                        CoreUtils.throwOnFailure(result)
                        outcome = result
                    } else {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    CoreUtils.throwOnFailure(result)
                    val loader = target as Loader
                    label = 1
                    // load gets this body as its continuation, and its value or the marker becomes
                    // the run's result.
                    val value = loader.load(this)
                    if (value !== outcome) {
                        outcome = value
                    }
                }
                return outcome
            }
            10 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step != 1) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    val viewModel = target as UpdateViewModel
                    label = 1
                    // showMessage is given the fixed message and this body, and the run ends with
                    // Unit once it returns.
                    if (UpdateViewModel.showMessage(viewModel, "Unable to open update link", this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            11 -> {
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    if (step != 1) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    // Unlike kind 5, the target is the animatable itself rather than a holder of
                    // one.
                    val progress = target as FloatAnimatable
                    val goal: Float? = 0.7222222f
                    val easing: EasingCurve = Easings.standard
                    val spec = TweenAnimSpec(1050, easing)
                    label = 1
                    // Animates progress to the 0.7222222f goal with a 1050 tween on the standard
                    // easing.
                    if (FloatAnimatable.animateToDefault(progress, goal, spec, null, this, 12) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
            else -> {
                // Reached for kind 12 and for any kind without a branch of its own, so target must
                // then be a PointerInputNode.
                val node = target as PointerInputNode
                val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
                val step = label
                if (step != 0) {
                    // Both 1 and 2 are accepted as resume points, although this body only ever
                    // sets label to 2.
                    if (step != 1 && step != 2) {
                        Errors.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    CoreUtils.throwOnFailure(result)
                } else {
                    CoreUtils.throwOnFailure(result)
                    val handler: PointerInputEventHandler = node.pointerInputHandler
                    label = 2
                    // The handler gets the node and this body as its continuation. When it
                    // returns, or after its resume, the run ends with Unit.
                    if (handler.invoke(node, this) === suspended) {
                        return suspended
                    }
                }
                return Unit
            }
        }
    }

    /**
     * Used for kind 8 only. target is filled in by create with the invoke argument.
     */
    constructor(arity: Int, completion: Continuation) : super(arity, completion) {
        // Only arity and completion are set here, so target stays null until create assigns the
        // invoke argument, and label starts at 0.
        kind = 8
    }

    /**
     * Shared constructor for every kind except 6 and 8. The arity is always 2.
     */
    constructor(captured: Any?, completion: Continuation, kind: Int) : super(2, completion) {
        // kind is not checked. A value without a branch of its own reaches the else branches,
        // where target must be a PointerInputNode.
        this.kind = kind
        target = captured
    }
}
