/*
 * Holds suspend helpers for a VPN client. One conflates channel events into launched handlers, and
 * one picks the analytics and connection path for a chosen server. The last two apply preferences
 * migrations in sequence and run a block as the only active mutation under a mutex.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

suspend fun dispatchEvents(
    scope: CoroutineScope,
    channel: ReceiveChannel<Any?>,
    handler: EventHandler,
    firstState: MutableStateFlow<Any?>,
    secondState: MutableStateFlow<Any?>,
) {
        // Each loop takes at most one extra queued item, and each handler runs concurrently in its
        // own launch. For example, if A is received while B is queued, only B is handled and A is
        // dropped.
        for (received in channel) {
            // Prefer a newer queued item over the one just received
            val latest = channel.tryReceive().getOrNull() ?: received
            scope.launch { handler.handle(latest, firstState, secondState) }
        }
    }

/**
 * When disconnected, it reports the choice and connects directly. When connected, a fast node goes
 * through a rewarded ad and any other node switches at once.
 */
suspend fun switchServer(vpnState: VpnState, node: ServerNode, onDone: () -> Unit, context: Context, scope: CoroutineScope) {
        val current = vpnState.state.value
        val isConnected = current.status == ConnectionState.Connected

        if (!isConnected) {
            val reporter = AnalyticsReporter.analyticsReporter
            // A smart node is checked first, so a node that is both smart and fast is reported as
            // select_smart.
            val category = if (node.isSmart) "select_smart" else if (!node.isFast) "select_free_node" else "select_fast_node"
            val params: Map<String, Any?> = if (node.isFast) {
                mapOf("country" to node.country, "is_connected" to false)
            } else if (node.isSmart) {
                emptyMap()
            } else {
                mapOf("country" to node.country)
            }
            reporter.report(category, params)
            vpnState.connect(node)
            onDone()
            return
        }

        // On this path the switch does not happen here. The rewarded request carries vpnState,
        // node and onDone for the ad flow to use.
        if (node.isFast) {
            val activity = context as? Activity
            val reporter = AnalyticsReporter.analyticsReporter
            reporter.report("select_fast_node", mapOf("country" to node.country, "is_connected" to true))
            reporter.report("fast_unlock_watch", mapOf("country" to node.country))
            if (activity != null) {
                val adsManager = AnalyticsReporter.adsManager
                adsManager.showRewarded(RewardedAdRequest().apply {
                    this.activity = activity
                    this.scope = scope
                    this.vpnState = vpnState
                    this.node = node
                    this.onDone = onDone
                }, activity, "node_switch_rewarded")
            } else {
                Toast.makeText(context, "No ad available, try later", Toast.LENGTH_SHORT).show()
            }
        } else {
            val reporter = AnalyticsReporter.analyticsReporter
            val category = if (node.isSmart) "select_smart" else "select_free_node"
            val params: Map<String, Any?> = if (node.isSmart) {
                emptyMap()
            } else {
                mapOf("country" to node.country)
            }
            reporter.report(category, params)
            val fromCountry = current.selectedNode.country
            val outcome = vpnState.switchTo(node)
            // onDone runs only when switchTo did not produce a Failure.
            if (outcome.value !is Failure) {
                reporter.report("change_server", mapOf("from_country" to fromCountry, "to_country" to node.country))
                Toast.makeText(context, "Connected to ${node.name}", Toast.LENGTH_SHORT).show()
                onDone()
            }
            // A failure is reported with its message, or unknown when the message is null, and the
            // user is told to try another server.
            val error = Result.exceptionOrNull(outcome.value)
            if (error != null) {
                reporter.report(
                    "change_server_fail",
                    mapOf("to_country" to node.country, "reason" to (error.message ?: "unknown")),
                )
                Toast.makeText(context, "Couldn't reach ${node.name}. Try another server.", Toast.LENGTH_SHORT).show()
            }
        }
    }

/**
 * Folds the data through each migration whose shouldMigrate accepts the current data, so each
 * migration sees the previous one's output. Cleanup steps are queued in order into out, not run
 * here. An empty list returns initial unchanged.
 */
suspend fun runAll(items: List<PrefsMigration>, out: ArrayList<suspend () -> Unit>, initial: Any?): Any? {
        var data = initial
        for (migration in items) {
            if (migration.shouldMigrate(data)) {
                out.add { migration.cleanUp() }
                data = migration.migrate.invoke(PrefsView(migration.preferences.value, migration.keys), data)
            }
        }
        return data
    }

/**
 * The scope must contain a Job, or the !! throws. The new mutation replaces whatever is current
 * and cancels its job.
 */
suspend fun <T> runMutation(scope: CoroutineScope, mutator: Mutator, block: suspend () -> T): T {
        val priority = MutexHolder.Default
        val mutation = ActiveMutation(scope.coroutineContext[Job]!!)
        val current = mutator.current
        outer@ while (true) {
            val old = current.get()
            if (old != null && priority.compareTo(MutexHolder.Default) < 0) {
                throw CancellationException("Current mutation had a higher priority")
            }
            // Retry the swap while the holder is unchanged; otherwise re-read it
            do {
                if (current.compareAndSet(old, mutation)) {
                    // Cancelling the replaced job ends the block it is running, which then lets go
                    // of the mutex that the new mutation waits for below.
                    if (old != null) old.job.cancel(CancellationCause("Mutation interrupted", 1))
                    break@outer
                }
            } while (current.get() === old)
        }
        val mutex = mutator.mutex
        // The lock is taken after installing the mutation, so the block starts only once the
        // earlier mutation has unlocked.
        mutex.lock()
        try {
            try {
                return block()
            } finally {
                // Clears current only while it still holds this mutation. If another mutation has
                // already taken over, the loop exits and leaves it in place.
                while (!current.compareAndSet(mutation, null) && current.get() === mutation) {
                }
            }
        } finally {
            mutex.unlock()
        }
    }
