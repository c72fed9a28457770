/*
 * Holds the home screen's state model and the events it sends its view model, together with small
 * helpers for MutableStateFlow. HomeUiState derives isEnabled, isExpired and actionLocked from the
 * session and the availability verdict. Rewarded-ad purposes each carry the placement they show.
 * VpnViewModel.handle maps push actions either onto ConnectRequested or onto a
 * PushPopupTimeExtension ExtendTimeAction, which handleAction runs as an asynchronous view-model
 * job.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A mutable, observable value holder, as the screens and lambdas pass them around. */
typealias MutableStateHolder = MutableStateFlow<Any?>

/**
 * Sets [value] when the flow still holds [expected]; a null [expected] sets it unconditionally.
 * Returns whether the value was written.
 */
fun <T> MutableStateFlow<T>.update(expected: T?, value: T): Boolean {
    // A null expected skips the comparison, so this form cannot be used to swap out a value only
    // when it is currently null.
    if (expected == null) {
        this.value = value
        return true
    }
    // compareAndSet compares with equals, e.g. a flow holding 3 gives update(3, 4) == true and
    // update(2, 5) == false, leaving 4.
    return compareAndSet(expected, value)
}

/** Same as [update]: the name the view model's callers use. */
fun <T> MutableStateFlow<T>.updateValue(expected: T?, value: T): Boolean = update(expected, value)

/** A read-only view of a state flow: [state] is what the screen observes. */
class StateView(val state: StateFlow<Any?>)

/**
 * Owner of an enabled flag: [enabledState] is written, [enabledFlow] observed. The view model
 * counts the home screen as available while it is set (unless the settings report blocked).
 */
open class ProxyStateOwner(initial: Boolean = false) {
    // Typed Any? so it fits MutableStateHolder, but it starts as a Boolean.
    val enabledState: MutableStateFlow<Any?> = MutableStateFlow(initial)
    // Both fields wrap the same flow, so a write to enabledState shows at once through
    // enabledFlow.
    val enabledFlow: StateView = StateView(enabledState)
}

enum class ConnectionMode { Vpn }

/**
 * What the home screen shows.
 *
 * [isAvailable] is the region/settings verdict the view model computes; [screenHolder] is a
 * one-shot notice for the screen (cleared by [ScreenConsumed]); [errorMsg] is the message line,
 * errors and reward confirmations ("+10 min added"), cleared by [ErrorShown].
 */
data class HomeUiState(
    val session: VpnSessionState,
    val nodes: List<*>,
    val mode: ConnectionMode,
    val requestNotification: Boolean,
    val showNetworkDialog: Boolean,
    val isAvailable: Boolean,
    val screenHolder: String?,
    val errorMsg: String?,
) : UiState {
    /**
     * Satisfies UiState's message with the same field that ErrorShown clears.
     */
    override val message: String?
        get() = errorMsg

    /** The VPN is on (connecting or connected): a connect click then does nothing. */
    val isEnabled: Boolean
        get() = session.isActive()

    /** No time is left on the session. */
    val isExpired: Boolean
        get() = session.remainingSeconds <= 0

    /** Actions that need the service are locked while it is unavailable here. */
    val actionLocked: Boolean
        get() = !isAvailable
}

/** What the home screen asks of its view model. */
sealed interface HomeEvent

/**
 * Objects with no data; the view model tells them apart by identity in its onEvent.
 */
object ConnectRequested : HomeEvent
object StopRequested : HomeEvent
object ErrorShown : HomeEvent
object NetworkDialogShown : HomeEvent
object NetworkDialogDismissed : HomeEvent
object NotificationPromptShown : HomeEvent
object NotificationPromptDismissed : HomeEvent
object ScreenConsumed : HomeEvent

/** Shows the rewarded ad for [purpose] and grants its reward. */
data class WatchAdRequested(val purpose: AdPurpose) : HomeEvent

/** Why a rewarded ad is shown; [placement] is the ad placement it shows. */
sealed interface AdPurpose {
    val placement: String

    /** Unlocks the requested fast node for fast_node_unlock_minutes. */
    object FastNodeUnlock : AdPurpose {
        /**
         * Placement name used for the rewarded ad that unlocks a fast node.
         */
        override val placement: String get() = "node_switch_rewarded"
    }
}

/** Adds reward_time_minutes to the session. */
enum class TimeExtensionSource(override val placement: String) : AdPurpose {
    /**
     * Each source shows its ad under its own placement, so the three entry points can be told
     * apart in ad logs.
     */
    PageEntryTimeExtension("page_entry_rewarded"),
    DurationExpiredTimeExtension("duration_expired_rewarded"),
    PushPopupTimeExtension("push_popup_rewarded"),
}

/** The add-time action; with [reconnect] the session connects again after the reward. */
data class ExtendTimeAction(val mode: TimeExtensionSource, val reconnect: Boolean = false)

/** The add-time action: shows its source's rewarded ad (VpnViewModelJob kind 17) and adds the reward minutes. */
fun VpnViewModel.handleAction(action: ExtendTimeAction) {
    /**
     * Runs in the view model's scope and returns at once; the ad and the reward happen later
     * inside the job.
     */
    CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, action, null, 17), 3)
}

/** A push action: Connect connects, AddTime adds time, WatchAndReconnect adds time and reconnects. */
fun VpnViewModel.handle(action: VpnAction) {
    when (action) {
        // A push Connect takes the same path as the screen's connect button.
        VpnAction.Connect -> onEvent(ConnectRequested)
        VpnAction.AddTime -> handleAction(ExtendTimeAction(TimeExtensionSource.PushPopupTimeExtension))
        // Uses the same push source as AddTime and differs only in asking for a reconnect after
        // the reward.
        VpnAction.WatchAndReconnect ->
            handleAction(ExtendTimeAction(TimeExtensionSource.PushPopupTimeExtension, reconnect = true))
    }
}
