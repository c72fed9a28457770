/*
 * Adapts the VPN manager for server switching and hosts helpers used around it. VpnState connects
 * or switches through the manager, then judges a switch by one read of the state flow.
 * RewardedAdRequest runs the unlock-and-connect action on its scope once a reward arrives. Mutator
 * and its companion types hold the current mutation and the lock for one-at-a-time work.
 * PrefsMigration and PrefsView select the SharedPreferences keys to move and remove them
 * afterwards.
 */
package unnamed

import android.app.Activity
import android.content.SharedPreferences
import android.widget.Toast
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** The VPN session as the server list's switch uses it (switchServer), over the manager. */
class VpnState(@JvmField val manager: VpnConnectionManager = AppGraph.vpnRepository) {
    val state: StateFlow<VpnSessionState>
        get() = manager.stateObservable

    /** Selects [node] and connects to it. */
    suspend fun connect(node: ServerNode) {
        manager.selectNode(node)
        manager.connect(false)
    }

    /**
     * Switches the running session to [node]. The result holds Unit, or a [Failure] with the
     * manager's error when the session did not end up connected to it.
     */
    suspend fun switchTo(node: ServerNode): Result<Unit> {
        manager.switchNode(node)
        // The state is read once, right after switchNode returns. Success needs the session
        // connected, no lastError, and a node name equal to the requested one.
        val after = manager.stateObservable.value
        if (after.isConnected && after.lastError == null && after.selectedNode.name == node.name) {
            return Result(Unit)
        }
        // If the session is connected to a different node and lastError is null, the message falls
        // back to "Couldn't reach" plus the country. If lastError is set, that error is the
        // message even when the node matches.
        return Result(Failure(IllegalStateException(after.lastError ?: "Couldn't reach ${node.country}")))
    }
}

/**
 * The node_switch_rewarded show for a fast node while connected: once the reward is earned it runs
 * ServerActionLambda case 5 (reward minutes, unlock, connect) on [scope]; with no ad it says so.
 */
class RewardedAdRequest : AdListener {
    /**
     * All five properties must be set before either callback runs. Reading an unset one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    lateinit var scope: CoroutineScope
    lateinit var vpnState: VpnState
    lateinit var node: ServerNode
    lateinit var onDone: () -> Unit

    override fun onRewarded() {
        val body = ServerActionLambda(ServerRepository(vpnState.manager), node, activity, onDone, null, 5)
        scope.launch {
            // The launched coroutine's own continuation is passed straight to the action. If
            // invoke returns the suspension marker, the coroutine suspends; otherwise its value is
            // the result.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation -> body.invoke(this, continuation) }
        }
    }

    override fun onAdFailed(reason: String) {
        // The failure reason is ignored; the user sees only the toast.
        Toast.makeText(activity, "No ad available, try later", Toast.LENGTH_SHORT).show()
    }
}

/** Handles one item that dispatchEvents received, with the two states it was given. */
fun interface EventHandler {
    suspend fun handle(item: Any?, firstState: MutableStateFlow<Any?>, secondState: MutableStateFlow<Any?>)
}

/** The mutation that holds a [Mutator]: its coroutine's [job], cancelled when a new one takes over. */
class ActiveMutation(val job: Job)

/** One-at-a-time mutations (runMutation): the current holder and the lock their blocks run under. */
class Mutator {
    val current: AtomicReference<ActiveMutation?> = AtomicReference(null)
    val mutex: Mutex = Mutex()
}

/** Mutation priorities, lowest first. */
enum class MutexHolder {
    /**
     * There is a single priority, so no holder outranks another.
     */
    Default,
}

/** Cancels a mutation that another one replaced; [reason] tells which kind of interruption. */
class CancellationCause(message: String, val reason: Int) : CancellationException(message)

/**
 * Moves values out of a SharedPreferences file: [keys] (all of them when null) are handed to
 * [migrate] through a [PrefsView], and [cleanUp] removes them afterwards.
 */
class PrefsMigration(
    val preferences: Lazy<SharedPreferences>,
    val keys: Set<String>?,
    val migrate: suspend (PrefsView, Any?) -> Any?,
) {
    /** True when the file holds any of [keys], or any key at all when [keys] is null. */
    suspend fun shouldMigrate(data: Any?): Boolean {
        // The first access here opens the lazily created preferences.
        val prefs = preferences.value
        // A null key set migrates whenever the file has any entry. An empty, non-null set never
        // migrates.
        return if (keys == null) prefs.all.isNotEmpty() else keys.any { prefs.contains(it) }
    }

    suspend fun cleanUp() {
        val editor = preferences.value.edit()
        if (keys == null) editor.clear() else keys.forEach { editor.remove(it) }
        // commit writes synchronously; its success flag is ignored. A null key set clears the
        // whole file.
        editor.commit()
    }
}

/** A read-only view of [prefs] limited to [keys] (all keys when null). */
class PrefsView(private val prefs: SharedPreferences, private val keys: Set<String>?) {
    fun getAll(): Map<String, Any?> =
        if (keys == null) HashMap(prefs.all) else prefs.all.filterKeys { it in keys }
}
