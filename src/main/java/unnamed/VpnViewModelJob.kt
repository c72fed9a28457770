/*
 * Runs a view model's background work as hand-written coroutine bodies. A job object is handed to
 * CoroutineHelpers.launch or ScopeRunner.runIn as a two-argument function, each invoke builds a
 * fresh copy, and that copy's invokeSuspend enters the real suspend code through
 * runHandWrittenBody. VpnViewModelJob's kinds copy the connection manager's flows into
 * HomeUiState, start connects and disconnects, and show rewarded ads, waiting on a RewardListener
 * for the show to end. BaseViewModel owns the scope they run in and a weak link to the Activity
 * the ads show over.
 */
package unnamed

import android.app.Activity
import java.lang.ref.WeakReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A view model's coroutine scope (main thread, a failing job does not cancel the others) and the
 * Activity it may show full-screen ads over.
 */
open class BaseViewModel {
    /**
     * SupervisorJob keeps one failing job from cancelling the others. Main.immediate runs work
     * that is already on the main thread without posting it.
     */
    val scope: CoroutineScope = kotlinx.coroutines.CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Weak, so a finished Activity is never kept alive by the view model; attach replaces any
     * earlier one.
     */
    private var hostRef: WeakReference<Activity>? = null

    /** The attached Activity while it is alive. */
    val host: Activity?
        get() = hostRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    fun attach(activity: Activity) {
        hostRef = WeakReference(activity)
    }

    /** Cancels every job of this view model. */
    open fun clear() {
        hostRef = null
        // A cancelled scope stays cancelled, so later launches on it never run their bodies.
        scope.cancel()
    }
}

object ViewModelScopes {
    @JvmStatic
    fun scopeOf(viewModel: BaseViewModel): CoroutineScope = viewModel.scope
}

object CoroutineHelpers {
    /**
     * Starts a hand-written body on [scope]: [block] is called as block(scope, continuation) and
     * returns its result or the suspended marker. [flags] is the default-argument mask (3: default
     * context and start).
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: Function2<*, *, *>, flags: Int): Job {
        @Suppress("UNCHECKED_CAST")
        val body = block as Function2<Any?, Any?, Any?>
        // A null context adds nothing, so the job runs on the scope's dispatcher as a child of the
        // scope's job.
        return scope.launch(context ?: EmptyCoroutineContext) {
            val inner = this
            // The body gets the launched coroutine's scope and its raw continuation. If it returns
            // the suspended marker, the coroutine waits until that continuation is resumed; any
            // other value ends the coroutine at once.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> body.invoke(inner, continuation) }
        }
    }

    @JvmStatic
    fun mutableStateFlow(initial: Any?): MutableStateFlow<Any?> = MutableStateFlow(initial)
}

object ScopeRunner {
    /** Launches [block] (called as block(scope, continuation)) in a scope over [context]. */
    @JvmStatic
    fun runIn(context: CoroutineContext, block: Function2<*, *, *>): Job =
        CoroutineHelpers.launch(kotlinx.coroutines.CoroutineScope(context), null, block, 3)

    /** True when [value] is too small to count as movement. */
    @JvmStatic
    fun isNearZero(value: Float): Boolean = abs(value) < 0.01f
}

/**
 * Runs [body] of the hand-written job [job] through the real suspend function: a label of 0 starts
 * it, 1 takes the result it resumed with.
 */
internal fun runHandWrittenBody(job: SuspendLambda, label: Int, result: Any?, body: suspend () -> Any?): Any? {
    ResultKt.throwOnFailure(result)
    // The caller moves its label to 1 before this call. Label 0 starts body, and a later resume
    // with label 1 hands back the resumed value, so body never starts twice. Any other label goes
    // to ThrowHelpers.illegalState.
    return when (label) {
        0 -> SuspendCalls.call(job, body)
        1 -> result
        else -> ThrowHelpers.illegalState("call to 'resume' before 'invoke' with coroutine")
    }
}

/**
 * The update prompt's jobs on its controller: kind 10 tells the user the update link could not be
 * opened (UsageTrackerJob's body of the same kind).
 */
class ControllerJob(
    @JvmField val controller: UpdateViewModel,
    completion: Continuation?,
    @JvmField val kind: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 is ignored; every call runs a new UsageTrackerJob on the given continuation, so separate
     * launches never share progress.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        UsageTrackerJob(controller, p2 as Continuation, kind).invokeSuspend(Unit)
}

/**
 * The view model's jobs, by [kind]: 0 follows the session, 1 the node list, 2 the availability;
 * 3 connects, 4 disconnects, 5 preloads ads; 12 unlocks a fast node ([node], then [screen] as the
 * notice); 16 shows the rewarded ad for an [AdPurpose], 17 for an [ExtendTimeAction].
 */
class VpnViewModelJob private constructor(
    @JvmField val viewModel: VpnViewModel,
    @JvmField val arg: Any?,
    @JvmField val screen: String?,
    completion: Continuation?,
    @JvmField val kind: Int,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    constructor(viewModel: VpnViewModel, completion: Continuation?, kind: Int) :
        this(viewModel, null, null, completion, kind)

    constructor(viewModel: VpnViewModel, purpose: Any, completion: Continuation?, kind: Int) :
        this(viewModel, purpose, null, completion, kind)

    constructor(viewModel: VpnViewModel, node: ServerNode, screen: String, completion: Continuation?, kind: Int) :
        this(viewModel, node as Any?, screen as String?, completion, kind)

    /**
     * Copies the arguments onto the new completion and ignores value, so one object can be
     * launched again and again.
     */
    override fun create(completion: Continuation?, value: Any?): Continuation =
        VpnViewModelJob(viewModel, arg, screen, completion, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation?, p1) as VpnViewModelJob).invokeSuspend(Unit)

    override fun invokeSuspend(result: Any?): Any? {
        val step = label
        // Set before run() starts, so a resume after it suspends returns the resumed value instead
        // of starting run() over.
        label = 1
        return runHandWrittenBody(this, step, result) { run() }
    }

    private suspend fun run() {
        val vm = viewModel
        val manager = vm.connectionManager
        when (kind) {
            0 -> manager.stateObservable.collect { session ->
                vm.uiState.update { old ->
                    val state = old as HomeUiState
                    // A new error from the session becomes the error line.
                    val error = session.lastError
                    // Example: old lastError "timeout" and new "timeout" leave errorMsg alone; a
                    // new "refused" replaces it; a null lastError keeps it.
                    val newError = error != null && error != state.session.lastError
                    state.copy(session = session, errorMsg = if (newError) error else state.errorMsg)
                }
            }
            1 -> manager.nodeListObservable.collect { nodes ->
                vm.uiState.update { (it as HomeUiState).copy(nodes = nodes) }
            }
            // Recomputed whenever either flow emits. A null blocked counts as not blocked and a
            // null enabled as off. The region check reads the remote blocked countries only when
            // enabled is not true. Example: blocked false, enabled false and region active gives
            // true; blocked true gives false whatever the rest.
            2 -> combine(vm.settings.blocked as StateFlow<*>, vm.availability.enabledFlow.state) { blocked, enabled ->
                blocked != true && (enabled == true || vm.regionProvider.isActiveFor(vm.remoteConfig.getBlockedCountries()))
            }.collect { available ->
                vm.uiState.update { (it as HomeUiState).copy(isAvailable = available) }
            }
            3 -> manager.connect(false)
            4 -> manager.disconnect(true)
            5 -> vm.adsManager.preload()
            12 -> {
                val node = arg as ServerNode
                // The unlock completes before the node changes. A connected session then switches
                // to the node, while a disconnected one only selects it.
                VpnViewModel.completeFastUnlock(vm, node)
                if (manager.stateObservable.value.isConnected) manager.switchNode(node) else manager.selectNode(node)
                vm.uiState.update { (it as HomeUiState).copy(screenHolder = screen) }
            }
            16 -> watchAd(arg as AdPurpose, false)
            else -> {
                // Kind 17, and any kind not listed above, reads arg as an ExtendTimeAction.
                val action = arg as ExtendTimeAction
                watchAd(action.mode, action.reconnect)
            }
        }
    }

    private suspend fun watchAd(purpose: AdPurpose, reconnect: Boolean) {
        val vm = viewModel
        val manager = vm.connectionManager
        // Every branch below clears this again, except the earned fast-node unlock.
        vm.pendingAdType = purpose
        // Ads play only on a connected session: a time extension connects first, even with no
        // time left.
        if (purpose is TimeExtensionSource && !manager.stateObservable.value.isConnected) {
            manager.connect(true)
        }
        val activity = vm.host
        // With no live Activity, no ad is tried and the outcome is a failure.
        val outcome = if (activity == null) {
            RewardOutcome(false, "rewarded_not_loaded")
        } else {
            // Waits for the listener's single report; if the job is cancelled meanwhile, the wait
            // ends with it.
            suspendCancellableCoroutine { continuation ->
                vm.adsManager.showRewarded(RewardListener { continuation.resume(it) }, activity, purpose.placement)
            }
        }
        when {
            // Failure is checked before earned, so a failed show never grants anything.
            outcome.failure != null -> {
                vm.pendingAdType = null
                vm.showAdError(outcome.failure, purpose)
            }
            !outcome.earned -> vm.pendingAdType = null
            purpose == AdPurpose.FastNodeUnlock -> vm.startUnlock("Fast server unlocked")
            else -> {
                vm.pendingAdType = null
                // Example: reward_time_minutes of 10 adds 10 minutes and sets errorMsg to "+10 min
                // added".
                val minutes = vm.remoteConfig.getLongValue("reward_time_minutes")
                manager.addRewardTime(minutes)
                vm.uiState.update { (it as HomeUiState).copy(errorMsg = "+$minutes min added") }
                if (reconnect && !manager.stateObservable.value.isConnected) manager.connect(false)
            }
        }
    }
}

/** How a rewarded show ended: [failure] when none was shown, else whether the reward was earned. */
private class RewardOutcome(val earned: Boolean, val failure: String?)

/** Reports the end of one rewarded show exactly once. */
private class RewardListener(private val done: (RewardOutcome) -> Unit) : AdListener {
    /**
     * Read only when the ad is dismissed, so the reward counts once the ad closes.
     */
    private var earned = false
    private var finished = false

    override fun onRewarded() {
        earned = true
    }

    override fun onDismissed() = finish(RewardOutcome(earned, null))

    override fun onAdFailed(reason: String) = finish(RewardOutcome(false, reason))

    private fun finish(outcome: RewardOutcome) {
        // Guards the continuation waiting in watchAd, which must be resumed only once, for example
        // if onAdFailed follows onDismissed.
        if (finished) return
        finished = true
        done(outcome)
    }
}

/**
 * The update prompt as DeferredAction's update branch reads it: whether an update is available,
 * whether it is forced and its link.
 */
class ScopeHolder(@JvmField val info: UpdateInfo) {
    val updateAvailable: Boolean
        get() = info.isUpdateAvailable

    val isForced: Boolean
        get() = info.isForceEnabled

    val updateUrl: String
        get() = info.downloadUrl
}
