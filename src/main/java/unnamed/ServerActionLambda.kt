/*
 * Runs eleven different suspend blocks through one class. caseIndex picks the body, create copies
 * the captured slots into a fresh instance, and invoke starts that copy at label 0. Each case
 * method is a label-driven state machine: before each suspending call it sets label and keeps the
 * values it needs later in the argument slots, then reads them back when it resumes. The bodies
 * animate an anchored value, capture a scroll area, drive a shared state flow, load servers,
 * unlock and connect a server, run blocks under a lock or on the IO dispatcher, show UI messages
 * and pump an input event loop.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.ScrollCaptureSession
import android.widget.Toast
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted

/**
 * Several suspend blocks share this class; [caseIndex] selects the body that runs
 * and the four argument slots hold whatever that body captured.
 */
class ServerActionLambda(
    @JvmField var firstArg: Any?,
    @JvmField var secondArg: Any?,
    @JvmField var thirdArg: Any?,
    @JvmField val fourthArg: Any?,
    completion: Continuation?,
    @JvmField val caseIndex: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Suspension point of the running case; each case starts at 0, and a value that case does not
     * know ends in illegalState.
     */
    @JvmField
    var label: Int = 0

    /**
     * Builds case 8. The handler goes into fourthArg and the state holder into thirdArg, which
     * matches the casts in ServerActionCase8.
     */
    constructor(
        context: Context,
        messageHost: MessageHost,
        eventHandler: UiEventHandler,
        uiState: MutableStateHolder,
        completion: Continuation?,
    ) : this(context, messageHost, uiState, eventHandler, completion, 8)

    /**
     * Builds case 9 with the event loop in fourthArg; create then puts the invocation value, the
     * coroutine scope, into firstArg.
     */
    constructor(
        eventLoop: InputEventLoop,
        completion: Continuation?,
    ) : this(null, null, null, eventLoop, completion, 9)

    /**
     * firstArg starts null here; for cases 2, 4 and 7, create fills it with the invocation value
     * afterwards.
     */
    constructor(
        secondArg: Any?,
        thirdArg: Any?,
        fourthArg: Any?,
        completion: Continuation?,
        caseIndex: Int,
    ) : this(null, secondArg, thirdArg, fourthArg, completion, caseIndex)

    /**
     * Builds cases 6 and 10 with the block in fourthArg; firstArg and secondArg start empty and
     * are later used to hold the lock and the block.
     */
    constructor(
        thirdArg: Any?,
        block: Function2<*, *, *>,
        completion: Continuation?,
        caseIndex: Int,
    ) : this(null, null, thirdArg, block, completion, caseIndex)

    /**
     * Cases 2, 4, 7, 9 and 10 take the invocation value into firstArg; the other cases copy
     * firstArg from this instance and ignore value.
     */
    override fun create(completion: Continuation?, value: Any?): Continuation {
        val arg = fourthArg
        return when (caseIndex) {
            0 -> ServerActionLambda(firstArg, secondArg, thirdArg, arg, completion, 0)
            1 -> ServerActionLambda(firstArg, secondArg, thirdArg, arg, completion, 1)
            2 -> {
                val lambda = ServerActionLambda(secondArg, thirdArg, arg, completion, 2)
                lambda.firstArg = value
                lambda
            }
            3 -> ServerActionLambda(firstArg, secondArg, thirdArg, arg, completion, 3)
            4 -> {
                val lambda = ServerActionLambda(secondArg, thirdArg, arg, completion, 4)
                lambda.firstArg = value
                lambda
            }
            5 -> ServerActionLambda(firstArg, secondArg, thirdArg, arg, completion, 5)
            6 -> ServerActionLambda(thirdArg, arg as ScopedBlock, completion, 6)
            7 -> {
                val lambda = ServerActionLambda(secondArg, thirdArg, arg, completion, 7)
                lambda.firstArg = value
                lambda
            }
            // Goes back through the five-argument constructor, so fourthArg passes as the handler
            // and thirdArg as the state holder, and the slot order survives the copy.
            8 -> ServerActionLambda(
                firstArg as Context,
                secondArg as MessageHost,
                arg as UiEventHandler,
                thirdArg as MutableStateHolder,
                completion,
            )
            9 -> {
                val lambda = ServerActionLambda(arg as InputEventLoop, completion)
                lambda.firstArg = value
                lambda
            }
            else -> {
                // Any caseIndex above 9 becomes case 10.
                val lambda = ServerActionLambda(thirdArg, arg as Function2<*, *, *>, completion, 10)
                lambda.firstArg = value
                lambda
            }
        }
    }

    /**
     * A fresh copy is made on every call, so each run starts at label 0; invokeSuspend returns
     * either the body's result or the suspended marker.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation?, p1) as ServerActionLambda).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = CoroutineSingletons.COROUTINE_SUSPENDED
        return when (caseIndex) {
            0 -> ServerActionCase0(suspended, result)
            1 -> ServerActionCase1(suspended, result)
            2 -> ServerActionCase2(suspended, result)
            3 -> ServerActionCase3(suspended, result)
            4 -> ServerActionCase4(suspended, result)
            5 -> ServerActionCase5(suspended, result)
            6 -> ServerActionCase6(suspended, result)
            7 -> ServerActionCase7(suspended, result)
            8 -> ServerActionCase8(suspended, result)
            9 -> ServerActionCase9(suspended, result)
            else -> ServerActionCase10(suspended, result)
        }
    }

    private fun ServerActionCase0(
        suspended: Any,
        result: Any?,
    ): Any? {
        val state = secondArg as AnchoredValueState
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                // An already settled target skips both the animation and the onChanged callback.
                if (firstArg == state.settledValue.value) {
                    return Unit
                }
                val spec = (thirdArg as MutableStateHolder).value as AnimationConfig
                label = 1
                // The animation spec is read from its holder at the moment of the call.
                if (AnchoredValueState.animateTo(state, firstArg, spec, null, this, 12) === suspended) {
                    return suspended
                }
            }
            1 -> ResultKt.throwOnFailure(result)
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Runs after the animation, whether it finished at once or through a resume at label 1; a
        // null callback is skipped.
        val onChanged = (fourthArg as MutableStateHolder).value as Function1<Any?, Any?>?
        onChanged?.invoke(state.currentValue())
        return Unit
    }

    private fun ServerActionCase1(
        suspended: Any,
        result: Any?,
    ): Any? {
        val captured: Any?
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                val callback = firstArg as ScrollCaptureHelper
                val session = secondArg as ScrollCaptureSession
                val rect = thirdArg as Rect
                // Copies the edges in the same order, so Rect(0, 10, 100, 210) becomes
                // IntRectangle(0, 10, 100, 210).
                val area = IntRectangle(rect.left, rect.top, rect.right, rect.bottom)
                label = 1
                captured = ScrollCaptureHelper.captureArea(callback, session, area, this)
                if (captured === suspended) {
                    return suspended
                }
            }
            1 -> {
                ResultKt.throwOnFailure(result)
                // After a suspension, the captured area arrives as the resume value.
                captured = result
            }
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        (fourthArg as Consumer<Any?>).accept(AppUtils.toAndroidRect(captured as IntRectangle))
        return Unit
    }

    private fun ServerActionCase2(
        suspended: Any,
        result: Any?,
    ): Any? {
        val shared = thirdArg as MutableStateFlow<Any?>
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                // By SharingCommand's order, 0 is START, 1 is STOP and 2 is
                // STOP_AND_RESET_REPLAY_CACHE; STOP does nothing here.
                val ordinal = (firstArg as SharingCommand).ordinal
                if (ordinal == 0) {
                    val upstream = secondArg as Flow<Any?>
                    label = 1
                    // START keeps collecting upstream into the state flow until upstream completes
                    // or the collector is cancelled.
                    if (upstream.collect(shared, this) === suspended) {
                        return suspended
                    }
                } else if (ordinal != 1) {
                    if (ordinal != 2) {
                        ThrowHelpers.noWhenBranchMatched()
                        return null
                    }
                    val initialValue: Any? = fourthArg as Float?
                    if (initialValue === FlowSymbols.NO_VALUE) {
                        UnsupportedHelpers.unsupported("MutableStateFlow.resetReplayCache is not supported")
                        return null
                    }
                    // On reset, the state flow's value is set back to the initial value held in
                    // fourthArg, unless that value is the NO_VALUE marker, which raises an error
                    // instead.
                    shared.updateState(null, initialValue)
                }
            }
            1 -> ResultKt.throwOnFailure(result)
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }

    private fun ServerActionCase3(
        suspended: Any,
        result: Any?,
    ): Any? {
        val upstream = secondArg as Flow<Any?>
        val shared = thirdArg as MutableStateFlow<Any?>
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                // Three strategies: eagerly collects at once (label 1), lazily waits for a
                // subscriber and then collects (labels 2 and 3), and any other strategy is driven
                // by the commands it derives from the subscription count (label 4).
                val started = firstArg as SharingStarted
                if (started === SharingStartedPresets.eagerly) {
                    label = 1
                    if (upstream.collect(shared, this) === suspended) {
                        return suspended
                    }
                    return Unit
                }
                if (started !== SharingStartedPresets.lazily) {
                    val subscriptionCount = shared.subscriptionCount
                    // Maps the live subscription count through the strategy's command function,
                    // keeping only the latest mapping while new counts arrive.
                    val transform = SharingCommandTransform(started, null)
                    val commandFlow = TransformLatestFlow(
                        transform,
                        subscriptionCount,
                        EmptyCoroutineContext,
                        Channel.BUFFERED,
                        BufferOverflow.SUSPEND,
                    )
                    val filter = CommandFilter(2, null, 3)
                    // Repeated equal commands are dropped, so case 2 runs only when the command
                    // actually changes.
                    val commands = AppUtils.distinctUntilChanged(
                        AppUtils.distinctUntilChanged(OperatorFlow(9, commandFlow, filter)),
                    )
                    // A case 2 lambda with an empty firstArg; each command is passed in as its
                    // invocation value and lands in firstArg through create.
                    val onCommand = ServerActionLambda(upstream, shared, fourthArg, null, 2)
                    label = 4
                    val collectBlock = LatestCollectBlock(onCommand, null, 0)
                    // Collecting with NopCollector only drives the pipeline; the buffer of 0 and
                    // the latest-wins block mean that a new command cancels the previous command's
                    // work.
                    val collected = AppUtils.buffer(
                        TransformLatestFlow(collectBlock, commands, EmptyCoroutineContext, Channel.BUFFERED, BufferOverflow.SUSPEND),
                        0,
                    ).collect(NopCollector.INSTANCE, this)
                    if (collected === suspended) {
                        return suspended
                    }
                    return Unit
                }
                val subscriptionCount = shared.subscriptionCount
                val hasSubscribers = PositiveCountPredicate(2, null)
                label = 2
                // first suspends until a subscription count matches hasSubscribers; only then does
                // collection continue at label 3.
                if (AppUtils.first(subscriptionCount, hasSubscribers, this) === suspended) {
                    return suspended
                }
            }
            // These labels mark the end of a terminal collect, so nothing is left to do after a
            // resume.
            1, 3, 4 -> {
                ResultKt.throwOnFailure(result)
                return Unit
            }
            // The wait for a subscriber has finished; control falls through to the collect below.
            2 -> ResultKt.throwOnFailure(result)
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        label = 3
        if (upstream.collect(shared, this) === suspended) {
            return suspended
        }
        return Unit
    }

    private fun ServerActionCase4(
        suspended: Any,
        result: Any?,
    ): Any? {
        val outcome: Any? = when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                val repository = secondArg as ServerRepository
                try {
                    // The invocation value is dropped before suspending, since nothing later reads
                    // it.
                    firstArg = null
                    label = 1
                    // Loads servers with the flag set to true; a thrown exception, here or when
                    // resuming at label 1, is wrapped as Failure rather than propagated.
                    val loaded = repository.loadServers(true, this)
                    if (loaded === suspended) {
                        return suspended
                    }
                    loaded as List<*>
                } catch (e: Throwable) {
                    Failure(e)
                }
            }
            1 -> try {
                ResultKt.throwOnFailure(result)
                result as List<*>
            } catch (e: Throwable) {
                Failure(e)
            }
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        val errorState = thirdArg as MutableStateHolder
        // Only a Failure outcome sets the error text; a loaded list leaves errorState untouched.
        if (Result.exceptionOrNull(outcome) != null) {
            errorState.value = "Unable to load servers"
        }
        (fourthArg as MutableStateHolder).value = false
        return Unit
    }

    private fun ServerActionCase5(
        suspended: Any,
        result: Any?,
    ): Any? {
        val activity = thirdArg as Activity
        val repository = firstArg as ServerRepository
        val node = secondArg as ServerNode
        // The label on entry decides which steps remain: resuming at 1 skips the reward, and
        // resuming at 2 also skips the unlock, so each step runs only once.
        val entryLabel = label
        val outcome: Any?
        when (entryLabel) {
            0, 1, 2 -> {
                if (entryLabel == 0) {
                    ResultKt.throwOnFailure(result)
                    // The reward minutes come from app config and are read again for the toast, so
                    // both uses show the config value at the time of each read.
                    val rewardMinutes = AppUtils.appConfig.getLong("reward_time_minutes")
                    label = 1
                    if (repository.addRewardMinutes(rewardMinutes) === suspended) {
                        return suspended
                    }
                } else {
                    ResultKt.throwOnFailure(result)
                }
                if (entryLabel != 2) {
                    label = 2
                    if (repository.unlockNode(node, AppUtils.appConfig.getLong("fast_node_unlock_minutes")) === suspended) {
                        return suspended
                    }
                }
                label = 3
                // Step 3 connects to the node; its boxed result is unwrapped when resuming at
                // label 3.
                outcome = repository.connect(node, this)
                if (outcome === suspended) {
                    return suspended
                }
            }
            3 -> {
                ResultKt.throwOnFailure(result)
                // connect returns a boxed result; its value is either the success value or a
                // Failure.
                outcome = (result as Result<*>).value
            }
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        val onUnlocked = fourthArg as Function0<*>
        // On success it logs the country, shows a toast such as "Connected to Tokyo. +30min added"
        // for 30 minutes, and then calls onUnlocked.
        if (outcome !is Failure) {
            val reporter = AppUtils.analyticsReporter
            reporter.logEvent("fast_unlock_success", mapOf("country" to node.country))
            Toast.makeText(
                activity,
                "Connected to " + node.name + ". +" + AppUtils.appConfig.getLong("reward_time_minutes") + "min added",
                Toast.LENGTH_SHORT,
            ).show()
            onUnlocked.invoke()
        }
        // On failure it logs change_server_fail with the target country and a fixed reason, then
        // tells the user that no ad is available.
        if (Result.exceptionOrNull(outcome) != null) {
            val reporter = AppUtils.analyticsReporter
            reporter.logEvent(
                "change_server_fail",
                mapOf("to_country" to node.country, "reason" to "rewarded_switch_failed"),
            )
            Toast.makeText(activity, "No ad available, try later", Toast.LENGTH_SHORT).show()
        }
        return Unit
    }

    private fun ServerActionCase6(
        suspended: Any,
        result: Any?,
    ): Any? {
        val lock: OwnedLock
        when (label) {
            0, 1 -> {
                val block: ScopedBlock
                if (label == 0) {
                    ResultKt.throwOnFailure(result)
                    val mutex = thirdArg as SuspendingLock
                    block = fourthArg as ScopedBlock
                    // The lock and block are saved in the slots so that a resume at label 1 can
                    // restore them after the lock suspends.
                    firstArg = mutex
                    secondArg = block
                    label = 1
                    if (mutex.lock(this) === suspended) {
                        return suspended
                    }
                    lock = mutex
                } else {
                    block = secondArg as ScopedBlock
                    lock = firstArg as OwnedLock
                    ResultKt.throwOnFailure(result)
                }
                // Runs the block in its own coroutineScope while holding the lock; secondArg is
                // cleared because only the lock is needed afterwards.
                val scoped = try {
                    val runner = ScopedBlockRunner(block, null, 1)
                    firstArg = lock
                    secondArg = null
                    label = 2
                    CoroutineScopeKt.coroutineScope(runner, this)
                } catch (e: Throwable) {
                    // If starting the block throws, the lock is released before the exception is
                    // rethrown, so it is not left held.
                    lock.unlock(null)
                    throw e
                }
                if (scoped === suspended) {
                    return suspended
                }
            }
            2 -> {
                lock = firstArg as OwnedLock
                try {
                    ResultKt.throwOnFailure(result)
                } catch (e: Throwable) {
                    // A failure delivered on resume after the block also releases the lock before
                    // being rethrown.
                    lock.unlock(null)
                    throw e
                }
            }
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Normal completion releases the lock with a null owner; every exit path of this case
        // releases it once.
        lock.unlock(null)
        return Unit
    }

    private fun ServerActionCase7(
        suspended: Any,
        result: Any?,
    ): Any? {
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                val scope = firstArg as CoroutineScope
                val dispatcher = IoDispatcherProvider.INSTANCE.dispatcher
                // Bundles the captured owner, params and block with the invocation scope so the
                // work runs on the IO dispatcher; its result is discarded.
                val block = IoTaskBlock(
                    secondArg as IoTaskOwner,
                    thirdArg as IoTaskParams,
                    scope,
                    fourthArg as ScopedBlock,
                    null,
                )
                label = 1
                if (BuildersKt.withContext(dispatcher, block, this) === suspended) {
                    return suspended
                }
            }
            1 -> ResultKt.throwOnFailure(result)
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        return Unit
    }

    private fun ServerActionCase8(
        suspended: Any,
        result: Any?,
    ): Any? {
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                // With no pending message, the case ends here and the handler is not told that
                // anything was consumed.
                val message = ((thirdArg as MutableStateHolder).value as UiState).message ?: return Unit
                // Reward confirmations go to a toast, everything else to the message host
                if (message.contains("min added", ignoreCase = true)) {
                    // Messages with "min added" in them, in any case, such as the reward
                    // confirmation built in case 5, appear as a toast on the application context
                    // without suspending.
                    Toast.makeText((firstArg as Context).applicationContext, message, Toast.LENGTH_SHORT).show()
                } else {
                    val host = secondArg as MessageHost
                    label = 1
                    // Other messages suspend until the host finishes showing them; the code
                    // resumes at label 1.
                    if (MessageHost.showMessage(host, message, this) === suspended) {
                        return suspended
                    }
                }
            }
            1 -> ResultKt.throwOnFailure(result)
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        (fourthArg as UiEventHandler).handle(MessageConsumedEvent.INSTANCE)
        return Unit
    }

    private fun ServerActionCase9(
        suspended: Any,
        result: Any?,
    ): Any? {
        // Pumps the loop's channel while the scope stays active: it receives an event (label 1),
        // then dispatches it (label 2), and clears activeJob on every exit, normal or thrown.
        val loop = fourthArg as InputEventLoop
        val scope: CoroutineScope
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                scope = firstArg as CoroutineScope
            }
            1 -> {
                val target = thirdArg as EventTarget
                val owner = secondArg as InputEventLoop
                scope = firstArg as CoroutineScope
                try {
                    ResultKt.throwOnFailure(result)
                    // A resume at label 1 carries the received event; it is dispatched with the
                    // owner and target that were saved before receive.
                    val event = result as QueuedEvent
                    firstArg = scope
                    secondArg = null
                    thirdArg = null
                    label = 2
                    if (InputEventLoop.dispatch(owner, target, event, this) === suspended) {
                        return suspended
                    }
                } catch (e: Throwable) {
                    loop.activeJob = null
                    throw e
                }
            }
            2 -> {
                scope = firstArg as CoroutineScope
                try {
                    ResultKt.throwOnFailure(result)
                } catch (e: Throwable) {
                    loop.activeJob = null
                    throw e
                }
            }
            else -> {
                ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        try {
            while (JobKt.isActive(scope.coroutineContext)) {
                // The target is read before receive and kept in thirdArg, so each event goes to
                // the target as it was when waiting started.
                val target = loop.target
                val channel = loop.channel
                firstArg = scope
                secondArg = loop
                thirdArg = target
                label = 1
                // Cancellation of the scope surfaces here as an exception, which still clears
                // activeJob through the catch.
                val received = channel.receive(this)
                if (received === suspended) {
                    return suspended
                }
                val event = received as QueuedEvent
                firstArg = scope
                secondArg = null
                thirdArg = null
                label = 2
                if (InputEventLoop.dispatch(loop, target, event, this) === suspended) {
                    return suspended
                }
            }
        } catch (e: Throwable) {
            loop.activeJob = null
            throw e
        }
        // The scope is no longer active, so the loop has ended normally.
        loop.activeJob = null
        return Unit
    }

    private fun ServerActionCase10(
        suspended: Any,
        result: Any?,
    ): Any? {
        if (label == 0) {
            ResultKt.throwOnFailure(result)
            // Stops before locking if the invocation scope was already cancelled.
            JobKt.ensureActive((firstArg as CoroutineScope).coroutineContext)
            val owner = thirdArg as MutexOwner
            val block = fourthArg as Function2<*, *, *>
            val mutex = owner.mutex
            firstArg = mutex
            secondArg = block
            label = 1
            // Acquire the lock; when it is taken at once, resume this lambda through its dispatcher
            if (SuspendIntrinsics.startUninterceptedOrReturn(LockBlocks.lockFunction, mutex, this) !== suspended) {
                // The lock was acquired without suspending, so the lambda schedules its own resume
                // through its dispatcher; in both cases the body continues at label 1 from a
                // resume.
                SuspendIntrinsics.intercepted(this).resumeWith(Unit)
            }
            return suspended
        }
        val lock: OwnedLock
        val scoped: Any?
        if (label == 1) {
            val block = secondArg as Function2<*, *, *>
            lock = firstArg as OwnedLock
            ResultKt.throwOnFailure(result)
            scoped = try {
                firstArg = lock
                secondArg = null
                label = 2
                // Runs the block under the lock; unlike the other cases, its result becomes this
                // lambda's return value.
                CoroutineScopeKt.coroutineScope(block, this)
            } catch (e: Throwable) {
                lock.unlock(null)
                throw e
            }
            if (scoped === suspended) {
                return suspended
            }
        } else {
            lock = firstArg as OwnedLock
            // A resume at label 2 carries the block's result, or its failure, which is rethrown
            // after the lock is released.
            scoped = try {
                ResultKt.throwOnFailure(result)
                result
            } catch (e: Throwable) {
                lock.unlock(null)
                throw e
            }
        }
        // The lock is released before the block's result is returned.
        lock.unlock(null)
        return scoped
    }
}
