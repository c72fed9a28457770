/*
 * Holds the home screen state in a MutableStateFlow exposed through StateView and turns each
 * HomeEvent into either a coroutine job or an atomic copy of the state. The initial HomeUiState
 * comes from the connection manager's current state and node list, with availability taken from
 * settings, the enabled flag and the region check. Ad failures and fast-node unlocks share
 * pendingRequest and pendingAdType, which startUnlock consumes and clears.
 */
package unnamed

import kotlin.Pair
import kotlinx.coroutines.flow.MutableStateFlow

class VpnViewModel(
    val connectionManager: VpnConnectionManager,
    val adsManager: AdsController,
    val analytics: AnalyticsReporter,
    val remoteConfig: AppRemoteConfig,
    val settings: AppSettings,
    val regionProvider: Analytics,
    val availability: ProxyStateOwner
) : BaseViewModel() {

    /**
     * startUnlock clears this together with pendingRequest.
     */
    var pendingAdType: AdPurpose? = null

    /**
     * startUnlock prefers this over the currently selected node and then clears it.
     */
    var pendingRequest: ServerNode? = null

    val isReady: Boolean = true

    val uiState: MutableStateFlow<Any?>

    val uiStateFlow: StateView

    init {
        val vpnSessionState = connectionManager.stateObservable.value
        val nodeList = connectionManager.nodeListObservable.value

        // Blocked always means unavailable. Otherwise the home screen is available when the enabled
        // flow is true or the device's region is allowed by the current config.
        val isAvailable = !settings.blocked.value &&
            ((availability.enabledFlow.state.value as Boolean) ||
                regionProvider.isActiveFor(remoteConfig.getBlockedCountries()))

        // The initial state uses Vpn mode with both boolean flags false and the last two fields
        // null. The arguments are positional, so their order must follow HomeUiState's
        // constructor.
        uiState = CoroutineHelpers.mutableStateFlow(
            HomeUiState(vpnSessionState, nodeList, ConnectionMode.Vpn, false, false, isAvailable, null, null)
        )

        uiStateFlow = StateView(uiState)

        // An allowed region also sets the enabled flag to true.
        if (regionProvider.isActiveFor(remoteConfig.getBlockedCountries())) {
            availability.enabledState.updateValue(null, true)
        }

        // Jobs 0, 1 and 2 are launched once per instance, only after uiState and uiStateFlow are
        // assigned.
        CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, null, 0), 3)
        CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, null, 1), 3)
        CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, null, 2), 3)
    }

    fun onEvent(event: HomeEvent) {
        when (event) {
            // Connect and stop requests run as jobs 3 and 4, while the flag-only events copy the
            // state in place.
            ConnectRequested -> {
                CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, null, 3), 3)
            }
            NotificationPromptShown -> {
                // compareAndSet retries against the latest value, so a concurrent change to other
                // fields is kept.
                while (true) {
                    val value = uiState.value
                    if (uiState.compareAndSet(value, (value as HomeUiState).copy(requestNotification = true))) break
                }
            }
            StopRequested -> {
                CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, null, 4), 3)
            }
            NotificationPromptDismissed -> {
                while (true) {
                    val value = uiState.value
                    if (uiState.compareAndSet(value, (value as HomeUiState).copy(requestNotification = false))) break
                }
            }
            is WatchAdRequested -> {
                CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, event.purpose, null, 16), 3)
            }
            NetworkDialogShown -> {
                while (true) {
                    val value = uiState.value
                    if (uiState.compareAndSet(value, (value as HomeUiState).copy(showNetworkDialog = true))) break
                }
            }
            NetworkDialogDismissed -> {
                while (true) {
                    val value = uiState.value
                    if (uiState.compareAndSet(value, (value as HomeUiState).copy(showNetworkDialog = false))) break
                }
                // Dismissing the network dialog also starts an ad load.
                loadAd()
            }
            ScreenConsumed -> {
                while (true) {
                    val value = uiState.value
                    if (uiState.compareAndSet(value, (value as HomeUiState).copy(screenHolder = null))) break
                }
            }
            ErrorShown -> {
                while (true) {
                    val value = uiState.value
                    if (uiState.compareAndSet(value, (value as HomeUiState).copy(errorMsg = null))) break
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    fun showAdError(reason: String?, purpose: AdPurpose) {
        // For a fast-node unlock, a missing ad goes straight to startUnlock with the message as
        // its screen argument, and no error is shown.
        if (purpose == AdPurpose.FastNodeUnlock) {
            startUnlock("No ad available, try later")
            return
        }
        var current: Any?
        do {
            current = uiState.value
            // A not-loaded ad and any other reason, including null, give the same message; only
            // the disabled case differs.
            val message = when (reason) {
                "ads_disabled_or_vpn_disconnected" -> "Connect VPN before watching ads"
                "rewarded_not_loaded" -> "No ad available, try later"
                else -> "No ad available, try later"
            }
        } while (!uiState.compareAndSet(current, (current as HomeUiState).copy(errorMsg = message)))
        // A reload is started after each error shown here.
        loadAd()
    }

    fun loadAd() {
        CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, null, 5), 3)
    }

    fun startUnlock(screen: String) {
        // A stored request takes priority. Both pending fields are cleared before the job starts,
        // so a second call falls back to the selected node.
        val requestedExit = pendingRequest
            ?: connectionManager.stateObservable.value.selectedNode
        pendingRequest = null
        pendingAdType = null
        CoroutineHelpers.launch(ViewModelScopes.scopeOf(this), null, VpnViewModelJob(this, requestedExit, screen, null, 12), 3)
    }

    companion object {
        @JvmStatic
        suspend fun completeFastUnlock(
            viewModel: VpnViewModel,
            requestedExit: ServerNode
        ) {
            // The duration is read from remote config on each call, so a config change applies
            // from the next unlock.
            val minutes = viewModel.remoteConfig.getLongValue("fast_node_unlock_minutes")
            viewModel.connectionManager.unlockFastNode(requestedExit, minutes)
            viewModel.analytics.logEvent("fast_unlock_success", mapOf(Pair("country", requestedExit.country)))
        }
    }
}
