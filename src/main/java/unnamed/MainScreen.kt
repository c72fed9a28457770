/*
 * Builds and runs the home screen. MainScreen.content hands MainActivity a factory that creates a
 * HomeScreen and returns its root view. HomeScreen owns a VpnViewModel and, from init, wires every
 * button, registers the VPN-permission result, and starts collectors on the view model's scope for
 * UI state, messages, update info, the notification prompt and pushed actions. Actions that need
 * the VPN permission park themselves in pendingAction, and onPermissionResult replays them. render
 * redraws from each HomeUiState, launches one message job at a time, and opens the success screen
 * on a Connecting to Connected change. The permission registration and the view model are released
 * in the activity's destroy actions.
 */
package unnamed

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.garvira.vpn.R
import com.garvira.vpn.feature.location.LocationActivity
import com.garvira.vpn.feature.success.ConnectionSuccessActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The home screen, as MainActivity sets it. */
object MainScreen {
    @JvmField
    val content = ComposableContent("MainScreen".hashCode(), { activity -> HomeScreen(activity as ActivityBase).root }, true)
}

/**
 * The home screen over a [VpnViewModel] built from the app's objects: it shows [HomeUiState] as it
 * changes, runs the connect, disconnect and add-time actions (asking for the VPN permission first
 * when it is not given), the messages, the notification and network prompts, the update prompt
 * and the pushed actions, and opens the server list and, once a connect succeeds, the success
 * screen.
 */
class HomeScreen(private val activity: ActivityBase) {
    /**
     * The view model is built from the shared AppGraph objects, plus a ProxyStateOwner that is
     * made fresh for each screen.
     */
    val viewModel = VpnViewModel(
        AppGraph.vpnRepository,
        AppGraph.adsManager,
        AppGraph.analyticsReporter,
        AppGraph.remoteConfig(),
        AppGraph.appSettings,
        AppGraph.deviceRegionProvider,
        ProxyStateOwner(),
    )

    /** Shows one message at a time; also the update prompt's controller. */
    val messages = MessageHost()

    val root: View = LayoutInflater.from(activity).inflate(R.layout.screen_home, null)

    /**
     * Holds the current UpdateInfo, or null; showUpdate mirrors it onto the update panel.
     */
    private val updateState = StateHolder(null)
    /**
     * Set true by render while the prompt is requested. A later false means the prompt was closed
     * outside the buttons.
     */
    private val notificationPrompt = StateHolder(false)

    /** The action waiting for the VPN permission (ConnectRequested or an ExtendTimeAction). */
    private val pendingAction: MutableStateHolder = MutableStateFlow(null)
    /**
     * One launcher is shared by connect, addTime and the registration below, so all three use the
     * same permission request.
     */
    private val permission = LauncherHolder()
    private val connect = DeferredAction(viewModel, permission, viewModel.uiState, pendingAction, activity)
    private val addTime = MultiplexLambda(viewModel, permission, viewModel.uiState, pendingAction, activity)
    /**
     * The message display that is running now. render starts a new one only when this is null or
     * finished.
     */
    private var messageJob: Job? = null
    /**
     * The status from the previous render, used to notice the change from connecting to connected.
     */
    private var lastStatus: ConnectionState? = null

    init {
        viewModel.attach(activity)
        // Permission results arrive here and are cast to ResultEntry before onPermissionResult
        // runs.
        val onResult: (Any?) -> Any? = { onPermissionResult(it as ResultEntry) }
        // The registration under "vpn_permission" is disposed together with the view model's clear
        // when the activity is destroyed.
        val registration = MultiplexLambda(
            permission, activity.resultRegistry, "vpn_permission", ResultContract(), MutableStateFlow<Any?>(onResult), 0,
        ).invoke(null) as UnregisterEffect
        activity.onDestroyActions += {
            registration.dispose()
            viewModel.clear()
        }

        // Connected means disconnect. Without an active network the dialog is shown and no connect
        // is attempted. Otherwise connect() runs, which may ask for the permission first.
        click(R.id.home_connect) {
            val state = viewModel.uiState.value as HomeUiState
            when {
                state.isEnabled -> viewModel.onEvent(StopRequested)
                activity.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null ->
                    viewModel.onEvent(NetworkDialogShown)
                else -> connect()
            }
        }
        click(R.id.home_unlock) {
            // The node the ad unlocks is recorded before the ad request, while the session's
            // selection is still the one on screen.
            viewModel.pendingRequest = (viewModel.uiState.value as HomeUiState).session.selectedNode
            viewModel.onEvent(WatchAdRequested(AdPurpose.FastNodeUnlock))
        }
        click(R.id.home_add_time) { addTime(TimeExtensionSource.PageEntryTimeExtension) }
        click(R.id.home_server) { activity.startActivity(Intent(activity, LocationActivity::class.java)) }
        click(R.id.home_message) { messages.dismiss() }
        click(R.id.home_notification_settings) { LambdaTask(15, activity, notificationPrompt).invoke() }
        click(R.id.home_notification_later) { viewModel.onEvent(NotificationPromptDismissed) }
        click(R.id.home_network_ok) { viewModel.onEvent(NetworkDialogDismissed) }
        click(R.id.home_update_now) {
            val info = updateState.getValue() as UpdateInfo
            // A new DeferredAction is made on every tap, carrying the UpdateInfo that is current
            // at that moment.
            DeferredAction(viewModel.scope, updateState.flow, messages, ScopeHolder(info), activity).invoke()
        }
        click(R.id.home_update_cancel) { LambdaTask(16, updateState.getValue() as UpdateInfo, updateState).invoke() }

        val scope = viewModel.scope
        // Rendering follows every state the view model publishes, in order.
        scope.launch { viewModel.uiStateFlow.state.collect { render(it as HomeUiState) } }
        scope.launch { messages.message.collect { showMessage(it) } }
        scope.launch { updateState.flow.collect { showUpdate(it as UpdateInfo?) } }
        // LambdaTask 15 closes the prompt through its holder.
        scope.launch {
            // Only a false that arrives while the state still asks for the prompt is reported, so
            // a prompt that is already dismissed is not reported twice.
            notificationPrompt.flow.collect {
                if (it == false && (viewModel.uiState.value as HomeUiState).requestNotification) {
                    viewModel.onEvent(NotificationPromptDismissed)
                }
            }
        }
        // Values that are not VpnActions are neither handled nor consumed here.
        val pushes = AppGraph.pushRecallManager.lock as ConsumableStateFlow
        scope.launch {
            pushes.collect { action ->
                if (action is VpnAction) {
                    // A pushed connect takes the connect button's path, VPN permission included.
                    if (action == VpnAction.Connect) connect() else viewModel.handle(action)
                    // Each handled action is consumed once its handling has started.
                    pushes.consume(action)
                }
            }
        }

        // A missing NotificationManager gives null, which does not count as disabled, so no prompt
        // is shown.
        if (activity.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == false) {
            viewModel.onEvent(NotificationPromptShown)
        }
        // The check reports into updateState, and the collector above shows the result.
        UpdateChecker(AppGraph.remoteConfig()).check(updateState)
    }

    /**
     * The pending action is cleared before the result is checked, so a refusal drops it and a
     * later result cannot replay it. Any other value in pendingAction is ignored.
     */
    private fun onPermissionResult(result: ResultEntry) {
        val action = pendingAction.value
        pendingAction.value = null
        if (!result.isOk) return
        when (action) {
            ConnectRequested -> viewModel.onEvent(ConnectRequested)
            is ExtendTimeAction -> viewModel.handleAction(action)
        }
    }

    private fun render(state: HomeUiState) {
        val session = state.session
        // The when covers every ConnectionState, so adding a new state means adding a label and
        // colour pair here.
        val (label, color) = when (session.status) {
            ConnectionState.Disconnected -> R.string.home_disconnected to R.color.home_state_disconnected
            ConnectionState.Connecting -> R.string.home_connecting to R.color.home_state_connecting
            ConnectionState.Connected -> R.string.home_connected to R.color.home_state_connected
        }
        text(R.id.home_status).apply {
            setText(label)
            setBackgroundColor(activity.getColor(color))
        }
        text(R.id.home_server).text = activity.getString(R.string.home_server, session.selectedNode.describe())
        // A fast server is unlocked for a while by a rewarded ad.
        show(R.id.home_unlock, !viewModel.connectionManager.isNodeUsable(session.selectedNode))
        // Negative time is shown as zero. For example, 3725 seconds becomes 1:02:05.
        val seconds = session.remainingSeconds.coerceAtLeast(0)
        text(R.id.home_time).text = activity.getString(
            R.string.home_time_left,
            "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60),
        )
        // Both rates are shown as short human-readable sizes.
        text(R.id.home_traffic).text = activity.getString(
            R.string.home_traffic,
            Formatter.formatShortFileSize(activity, session.downloadBytesPerSecond),
            Formatter.formatShortFileSize(activity, session.uploadBytesPerSecond),
        )
        // The region notice appears when the service is not available.
        show(R.id.home_region, !state.isAvailable)
        (text(R.id.home_connect) as Button).apply {
            setText(if (state.isEnabled) R.string.home_disconnect else R.string.home_connect)
            // When connected, the button stays enabled so the user can always disconnect. When
            // disconnected, an action lock disables it.
            isEnabled = state.isEnabled || !state.actionLocked
        }
        show(R.id.home_notification_prompt, state.requestNotification)
        // Only true is written here. False comes from outside, and the collector in init reacts to
        // it.
        if (state.requestNotification) notificationPrompt.setValue(true)
        show(R.id.home_network_dialog, state.showNetworkDialog)
        // The text is shown as a toast and then reported back through ScreenConsumed.
        state.screenHolder?.let {
            Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
            viewModel.onEvent(ScreenConsumed)
        }
        // ServerActionLambda case 8 shows the message line and reports it consumed.
        if (state.errorMsg != null && messageJob?.isActive != true) {
            // Only MessageConsumedEvent is forwarded, and it becomes ErrorShown. Other UI events
            // are dropped.
            val handler = UiEventHandler { if (it === MessageConsumedEvent.INSTANCE) viewModel.onEvent(ErrorShown) }
            messageJob = CoroutineHelpers.launch(
                viewModel.scope, null, ServerActionLambda(activity, messages, handler, viewModel.uiState, null), 3,
            )
        }
        // Only this exact change opens the success screen. Repeated Connected renders, or a jump
        // from Disconnected straight to Connected, do not open it.
        if (lastStatus == ConnectionState.Connecting && session.status == ConnectionState.Connected) {
            activity.startActivity(Intent(activity, ConnectionSuccessActivity::class.java))
        }
        lastStatus = session.status
    }

    /**
     * A null message hides the line.
     */
    private fun showMessage(message: String?) {
        text(R.id.home_message).text = message
        show(R.id.home_message, message != null)
    }

    private fun showUpdate(info: UpdateInfo?) {
        // The panel is shown only when an update is available. The text is refreshed whenever info
        // is present, even while the panel is hidden.
        show(R.id.home_update, info != null && info.isUpdateAvailable)
        if (info != null) {
            text(R.id.home_update_text).text =
                activity.getString(R.string.home_update_available, info.latestVersion, info.releaseNotes)
        }
    }

    /**
     * The !! makes a missing id throw immediately. text is also used for the Button, which is a
     * TextView.
     */
    private fun text(id: Int): TextView = root.findViewById<TextView>(id)!!

    private fun show(id: Int, visible: Boolean) {
        root.findViewById<View>(id)!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The listener is set on whatever view has the id, replacing any earlier listener.
     */
    private fun click(id: Int, action: () -> Unit) = root.findViewById<View>(id)!!.setOnClickListener { action() }
}
