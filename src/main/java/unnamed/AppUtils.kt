/*
 * Gives coroutine bodies static access to app-wide objects and flow helpers. It also holds small
 * value types the screens use: an integer rectangle, a server repository that drives the VPN
 * manager's connect and reward steps, and a UI state and event pair for showing one message.
 * ServerRepository's suspending entry points pass the caller's continuation to SuspendCalls.call
 * along with the body to run. connect decides success from the manager's state after its calls
 * return.
 */
package unnamed

import android.graphics.Rect
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first

/**
 * The app-wide objects as the coroutine bodies read them (they live in [AppGraph]), and the
 * flow helpers those bodies call.
 */
object AppUtils {
    /**
     * Returns the ConfigReader object itself, whose reads go to the remote config that AppGraph
     * holds.
     */
    val appConfig: ConfigReader
        get() = ConfigReader

    /**
     * The getter runs on every read, so it always returns whatever AppGraph holds at that moment.
     */
    val analyticsReporter: AnalyticsReporter
        get() = AppGraph.analyticsReporter

    /**
     * Copies the edges one to one, because Rect takes them in the same left, top, right, bottom
     * order.
     */
    @JvmStatic
    fun toAndroidRect(rect: IntRectangle): Rect = Rect(rect.left, rect.top, rect.right, rect.bottom)

    @JvmStatic
    fun distinctUntilChanged(flow: Flow<*>): Flow<Any?> = flow.distinctUntilChanged()

    @JvmStatic
    fun buffer(flow: Flow<*>, capacity: Int): Flow<Any?> = flow.buffer(capacity)

    /** The first value of [flow] that [predicate] (a block of value and continuation) accepts. */
    @JvmStatic
    fun first(
        flow: kotlinx.coroutines.flow.Flow<*>,
        predicate: Function2<*, *, *>,
        continuation: kotlin.coroutines.Continuation<Any?>,
    ): Any? = SuspendCalls.call(continuation) {
        // The predicate runs through SuspendIntrinsics as a suspending block on each value, and
        // its result must be a Boolean or the cast throws. If the flow completes with no accepted
        // value, first throws NoSuchElementException.
        flow.first { SuspendIntrinsics.invokeBlock(predicate, it) as Boolean }
    }

    /** Remote-config numbers by key. */
    object ConfigReader {
        /**
         * Goes to AppGraph.remoteConfig() on every call. Nothing is cached here.
         */
        fun getLong(key: String): Long = AppGraph.remoteConfig().getLongValue(key)
    }
}

/** An integer rectangle by its edges. */
data class IntRectangle(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * True when either span is zero or negative. For example, left 10 and right 10 give an empty
     * rectangle.
     */
    val isEmpty: Boolean
        get() = left >= right || top >= bottom

    /**
     * The overlap of the two rectangles. When they don't overlap, the edges cross and the result
     * isEmpty: (0,0,10,10) with (20,0,30,10) gives (20,0,10,10).
     */
    fun intersect(other: IntRectangle): IntRectangle = IntRectangle(
        maxOf(left, other.left),
        maxOf(top, other.top),
        minOf(right, other.right),
        minOf(bottom, other.bottom),
    )
}

/** The server list and the connect steps the location screen runs, over the VPN manager. */
class ServerRepository(@JvmField val manager: VpnConnectionManager = AppGraph.vpnRepository) {
    /** Fetches the node list (from the cache unless its ttl has run out) and returns the servers. */
    fun loadServers(forceRefresh: Boolean, continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        SuspendCalls.call(continuation) { manager.refreshNodeList(forceRefresh) }

    /**
     * Returns Unit whatever the manager does, matching the Any? return shape of the other members.
     */
    fun addRewardMinutes(minutes: Long): Any? {
        manager.addRewardTime(minutes)
        return Unit
    }

    fun unlockNode(node: ServerNode, minutes: Long): Any? {
        manager.unlockFastNode(node, minutes)
        return Unit
    }

    /**
     * Connects to [node], switching in place while a session runs. Gives a [Result] of Unit,
     * or of a [Failure] carrying the manager's error when the node did not end up connected.
     */
    fun connect(node: ServerNode, continuation: kotlin.coroutines.Continuation<Any?>): Any? =
        SuspendCalls.call(continuation) { connectNode(node) }

    /**
     * Uses switchNode when the manager reports a live session. Otherwise it selects the node
     * first, so that connect starts with this node selected.
     */
    private suspend fun connectNode(node: ServerNode): Result<Any?> {
        if (manager.stateObservable.value.isConnected) {
            manager.switchNode(node)
        } else {
            manager.selectNode(node)
            manager.connect(false)
        }
        // Success is judged from the state right after those calls return: connected, and the
        // selected node's name equals the requested one. Nodes are matched by name only, so two
        // nodes with the same name count as the same node.
        val after = manager.stateObservable.value
        if (after.isConnected && after.selectedNode.name == node.name) return Result<Any?>(Unit)
        // The failure is returned as a value inside Result, not thrown. A null lastError falls
        // back to the fixed retry message.
        return Result<Any?>(Failure(IllegalStateException(after.lastError ?: "Connection failed, please retry")))
    }
}

/** What the message part of a screen shows: the pending [message], if any. */
interface UiState {
    val message: String?

    companion object {
        // Lets callers write UiState(message). Two states with the same message are equal, because
        // Plain is a data class.
        operator fun invoke(message: String?): UiState = Plain(message)
    }

    private data class Plain(override val message: String?) : UiState
}

/** Takes the events a screen part sends back (such as [MessageConsumedEvent]). */
fun interface UiEventHandler {
    fun handle(event: Any?)
}

/** Sent once a message has been shown. */
class MessageConsumedEvent private constructor() {
    override fun toString() = "MessageConsumedEvent"

    /**
     * The private constructor makes INSTANCE the only value, so events can be compared by
     * identity.
     */
    companion object {
        @JvmField
        val INSTANCE = MessageConsumedEvent()
    }
}

/** Shows one message at a time, for a while or until dismissed (the update screen's host). */
typealias MessageHost = UpdateViewModel
