/*
 * Wraps one of two tap handlers as a no-argument function, choosing the handler by a kind code
 * that each public constructor fixes and casting three untyped argument slots back in invoke. Kind
 * 0 starts a VPN connection and goes through the system permission dialog when the service is not
 * yet prepared. Kind 1 handles an update tap: it opens the update link, falls back to the store
 * page for market links, and otherwise hands off to an update job. With no update available, kind
 * 1 clears the flow state instead.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/**
 * arg1 to arg3 hold different objects for each kind, so the casts in invoke must match the order
 * in which each public constructor fills them.
 */
class DeferredAction private constructor(
    private val context: Context,
    private val flowState: MutableStateHolder,
    private val arg1: Any,
    private val arg2: Any,
    private val arg3: Any,
    private val kind: Int
) : () -> Unit {

    /**
     * Kind 0 stores the view model as arg1, the launcher as arg2 and the pending-action holder as
     * arg3.
     */
    constructor(
        viewModel: VpnViewModel,
        permissionLauncher: ActivityLauncher,
        flowState: MutableStateHolder,
        pendingAction: MutableStateHolder,
        context: Context
    ) : this(context, flowState, viewModel, permissionLauncher, pendingAction, 0)

    /**
     * Kind 1 stores update as arg1, the scope as arg2 and the controller as arg3, which is not the
     * order of its parameter list.
     */
    constructor(
        coroutineScope: CoroutineScope,
        flowState: MutableStateHolder,
        updateController: UpdateViewModel,
        update: ScopeHolder,
        context: Context
    ) : this(context, flowState, update, coroutineScope, updateController, 1)

    override fun invoke() {
        when (kind) {
            0 -> {
                val viewModel = arg1 as VpnViewModel
                val permissionLauncher = arg2 as ActivityLauncher
                val pendingAction = arg3 as MutableStateHolder
                // If the state is already enabled, the tap does nothing.
                if (!(flowState.value as HomeUiState).isEnabled) {
                    val prepare = VpnService.prepare(context)
                    // When prepare returns null, permission is already granted and the event goes
                    // straight to the view model. Otherwise ConnectRequested is stored in the
                    // holder before the dialog is launched.
                    if (prepare == null) {
                        viewModel.onEvent(ConnectRequested)
                    } else {
                        AppGraph.analyticsReporter.logEvent("vpn_perm_request")
                        pendingAction.value = ConnectRequested
                        permissionLauncher.launch(prepare)
                    }
                }
            }
            else -> {
                val update = arg1 as ScopeHolder
                val coroutineScope = arg2 as CoroutineScope
                val updateController = arg3 as UpdateViewModel
                if (update.updateAvailable) {
                    val eventName = if (update.isForced) "force" else "promo"
                    AppGraph.analyticsReporter.logEvent(
                        "click_update_now",
                        mapOf(Pair("type", eventName))
                    )
                    val link = update.updateUrl.trim().toString()
                    if (link.length != 0) {
                        val uri = Uri.parse(if (!link.contains("://")) "https://" + link else link)
                        // A missing handler and a denied start both count as a failed open instead
                        // of propagating.
                        val opened = try {
                            context.startActivity(Intent("android.intent.action.VIEW", uri))
                            true
                        } catch (e: ActivityNotFoundException) {
                            false
                        } catch (e: SecurityException) {
                            false
                        }
                        if (opened) {
                            return
                        }
                        // A market link that cannot be opened falls back to the store web page.
                        if (uri.scheme == "market") {
                            val storeUri = Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + context.packageName
                            )
                            val openedStore = try {
                                context.startActivity(Intent("android.intent.action.VIEW", storeUri))
                                true
                            } catch (e: ActivityNotFoundException) {
                                false
                            } catch (e: SecurityException) {
                                false
                            }
                            if (openedStore) {
                                return
                            }
                        }
                    }
                    // This is reached when the link is blank or every open attempt failed.
                    CoroutineHelpers.launch(coroutineScope, null, ControllerJob(updateController, null, 10), 3)
                } else {
                    // With no update available, the holder is reset to null.
                    flowState.value = null
                }
            }
        }
    }
}
