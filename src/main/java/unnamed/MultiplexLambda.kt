/*
 * Packs three behaviours into one function object: selector picks a branch of invoke, and the five
 * untyped param fields hold that branch's values, cast back on each call. Selector 0 registers a
 * result callback under a key in a ResultRegistry and returns an UnregisterEffect; selector 1
 * reads one queued gesture event into velocity trackers and shared Ref cells; any other selector
 * handles an add-time click, extending an active session directly or asking for VPN consent first.
 */
package unnamed

import android.content.Context
import android.net.VpnService
import java.io.Serializable
import kotlin.jvm.internal.Ref

class MultiplexLambda : (Any?) -> Any? {
    val selector: Int
    val param1: Any?
    val param2: Any?
    val param3: Any?
    val param4: Any?
    val param5: Any?

    constructor(
        viewModel: VpnViewModel,
        launcher: ActivityLauncher,
        uiState: MutableStateHolder,
        pendingAction: MutableStateHolder,
        context: Context
    ) {
        // Selector 2 reaches the else branch of invoke, whose casts expect param2 to be the
        // Context and param3 the launcher.
        selector = 2
        param1 = viewModel
        param2 = context
        param3 = launcher
        param4 = uiState
        param5 = pendingAction
    }

    /**
     * The fourth argument is stored in param5 and the fifth in param4, so callers pass them
     * crossed; nothing is type-checked until invoke casts them.
     */
    constructor(
        param1: Any?,
        param2: Any?,
        param3: Serializable?,
        param5: Any?,
        param4: Any?,
        selector: Int
    ) {
        this.selector = selector
        this.param1 = param1
        this.param2 = param2
        this.param3 = param3
        this.param5 = param5
        this.param4 = param4
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (selector) {
            0 -> {
                val holder = param1 as LauncherHolder
                val registry = param2 as ResultRegistry
                val key = param3 as String
                val contract = param5 as ResultContract
                val callbackHolder = param4 as MutableStateHolder

                val proxy = CallbackProxy(0, callbackHolder)
                val callbackState = proxy.state as MutableStateHolder
                val pendingResults = registry.pendingResults
                val codeToKey = registry.codeToKey
                val parsedResults = registry.parsedPendingResults
                val keyToCode = registry.keyToCode

                // Assign a request code that is not taken yet
                if (keyToCode[key] == null) {
                    // Takes the first generated number not yet in codeToKey and records it in both
                    // maps, keeping codeToKey and keyToCode inverse to each other.
                    val generator = CodeGenerator(0)
                    val number = OnceSequence(GeneratorSequence(generator, FunctionAdapter(24, generator)))
                        .first { !codeToKey.containsKey((it as Number).toInt()) } as Number
                    val index = number.toInt()
                    codeToKey[index] = key
                    keyToCode[key] = index
                }

                registry.keyToCallback[key] = CallbackRecord(proxy, contract)

                // An already parsed result is removed before delivery, so the callback receives it
                // once and a later registration does not replay it.
                if (parsedResults.containsKey(key)) {
                    val parsedResult = parsedResults[key]
                    parsedResults.remove(key)
                    (callbackState.value as (Any?) -> Any?).invoke(parsedResult)
                }

                // A raw entry still in pendingResults is removed, parsed with this contract and
                // delivered; if both kinds exist, the callback runs twice, parsed result first.
                val entry = BundleParcels.get(pendingResults, key, ResultEntry::class.java) as ResultEntry?
                if (entry != null) {
                    pendingResults.remove(key)
                    val resultCode = entry.resultCode
                    val pendingResult = contract.parseResult(entry.data, resultCode)
                    (callbackState.value as (Any?) -> Any?).invoke(pendingResult)
                }

                holder.launcher = RegisteredLauncher(registry, key, contract)
                return UnregisterEffect(0, holder)
            }
            1 -> {
                val input = param1 as GestureInput
                val lastEvent = param2 as Ref.ObjectRef<Any?>
                val axisValue = param3 as Ref.FloatRef
                val moved = param4 as Ref.BooleanRef
                val axis = param5 as DragAxis
                val floatValue = p1 as Float

                val event = GestureInput.pollEvent(input.eventQueue)
                if (event != null) {
                    val tracker = input.velocityTracker
                    val uptime = event.uptime
                    val offset = event.offset
                    (tracker.xTracker as AxisVelocityTracker).addDataPoint(uptime, Float.fromBits((offset shr 32).toInt()))
                    (tracker.yTracker as AxisVelocityTracker).addDataPoint(uptime, Float.fromBits((offset and 0xffffffffL).toInt()))
                    // lastEvent holds the running sum of every event read so far, so the axis
                    // value comes from the total offset.
                    val combined = (lastEvent.element as DragEvent).plus(event)
                    lastEvent.element = combined
                    axisValue.element = axis.orient(axis.project(combined.offset))
                    // p1 is the reference axis value; moved is true only when the new value
                    // differs from it beyond what isNearZero tolerates.
                    moved.element = !ScopeRunner.isNearZero(axisValue.element - floatValue)
                }
                return event != null
            }
            else -> {
                val viewModel = param1 as VpnViewModel
                val context = param2 as Context
                val launcher = param3 as ActivityLauncher
                val uiState = param4 as MutableStateHolder
                val pendingAction = param5 as MutableStateHolder
                var mode = p1 as TimeExtensionSource

                // A locked state drops the click before analytics, so locked clicks are not
                // reported.
                if ((uiState.value as HomeUiState).actionLocked) return Unit

                AppGraph.analyticsReporter.logEvent(
                    "add_time_click",
                    mapOf(
                        "remaining_sec" to (uiState.value as HomeUiState).session.remainingSeconds,
                        "from" to "home"
                    )
                )

                // A page-entry request is relabelled only when the session is active and already
                // expired; otherwise the passed mode is kept.
                if (mode == TimeExtensionSource.PageEntryTimeExtension
                    && (uiState.value as HomeUiState).session.isActive()
                    && (uiState.value as HomeUiState).isExpired) {
                    mode = TimeExtensionSource.DurationExpiredTimeExtension
                }

                if ((uiState.value as HomeUiState).session.isActive()) {
                    viewModel.handleAction(ExtendTimeAction(mode))
                    return Unit
                }

                // VpnService.prepare returns null when consent is already granted, otherwise an
                // intent for the system consent dialog.
                val intent = VpnService.prepare(context)
                if (intent == null) {
                    viewModel.handleAction(ExtendTimeAction(mode))
                } else {
                    AnalyticsReporter.logEventFor("vpn_perm_request", AppGraph.analyticsReporter)

                    // The action is stored in pendingAction instead of being given to the view
                    // model, and is written before the consent screen launches.
                    pendingAction.value = ExtendTimeAction(mode)

                    launcher.launch(intent)
                }
                return Unit
            }
        }
    }
}
