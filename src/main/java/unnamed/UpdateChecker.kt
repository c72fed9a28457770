/*
 * Supplies the update prompt. UpdateChecker reads update values from AppRemoteConfig, starts
 * LambdaTask 13 for a check, and stores the config in a flow once a refetch succeeds.
 * SwitchListener kind 8 runs its target on fetch success, for example a SwitchAction of kind 5
 * that calls onFetched, while kind 9 reports a failed fetch to the crash reporter. StateHolder
 * wraps the state flow a screen reads and watches.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** Event parameter maps. */
object EventParams {
    @JvmStatic
    fun of(vararg pairs: Pair<String, Any>): Map<String, Any> = pairsToMap(*pairs)
}

/**
 * The update prompt's source: the `update_config` JSON of the remote config. LambdaTask 13 checks
 * it ("version_check"), refetches the config ([remoteConfig]) and publishes an [UpdateInfo];
 * after a successful refetch it keeps the fresh update config.
 */
class UpdateChecker(@JvmField val appConfig: AppRemoteConfig) {
    @JvmField
    val remoteConfig = Source(appConfig)

    private val fetched = MutableStateFlow<JSONObject?>(null)

    /**
     * Read from appConfig on each call, not cached here.
     */
    fun config(): JSONObject = appConfig.getUpdateConfig()

    /** A string of the update config; blank or missing gives [default]. */
    fun string(key: String, default: String): String = appConfig.optUpdateString(key, default)

    /** Checks for an update now and publishes the result into [state]. */
    fun check(state: StateHolder) {
        LambdaTask(13, this, state).invoke()
    }

    internal fun onFetched() {
        // Takes the update config as it reads at this moment, after the fetch succeeded.
        fetched.value = config()
    }

    /** Refetches the remote config. */
    class Source(private val config: AppRemoteConfig) {
        fun fetchLatest(): FetchTask = config.configStore.fetchAndActivate()
    }
}

/** What the update prompt shows. */
data class UpdateInfo(
    val latestVersion: String,
    val releaseNotes: String,
    val publishedAt: String,
    val downloadUrl: String,
    val isUpdateAvailable: Boolean,
    val isForceEnabled: Boolean,
)

/** A value a screen shows and watches ([flow], which code that takes a MutableStateHolder may also write). */
class StateHolder(initial: Any?) {
    private val state: MutableStateHolder = MutableStateFlow(initial)

    /**
     * flow is the same object as the private state, so writes through it and through setValue
     * change one value.
     */
    val flow: MutableStateHolder get() = state

    fun getValue(): Any? = state.value

    fun setValue(value: Any?) {
        // A StateFlow drops a value equal to the current one, so collectors are not notified of
        // it.
        state.value = value
    }
}

/** Small actions by kind: 5 takes a refetched update config into its UpdateChecker. */
class SwitchAction(private val kind: Int, private val target: Any) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            // Any other kind throws IllegalStateException, and a target that is not an
            // UpdateChecker throws ClassCastException.
            5 -> (target as UpdateChecker).onFetched()
            else -> throw IllegalStateException("Unknown action kind $kind")
        }
    }
}

/**
 * Remote-config task listeners by kind: 8 runs its SwitchAction on success; 9 reports a failed
 * update-config fetch (the config keeps its last values).
 */
class SwitchListener(private val kind: Int, private val target: Any) : FetchTask.SuccessListener, FetchTask.FailureListener {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        when (kind) {
            8 -> (target as (Any?) -> Unit).invoke(result)
            else -> throw IllegalStateException("Listener kind $kind takes no success result")
        }
    }

    override fun onFailure(exception: Exception) {
        when (kind) {
            // The failure is reported, not rethrown, so a failed fetch does not fail the listener.
            9 -> AppGraph.crashReporter.report(exception, mapOf("operation" to "update_config_fetch"))
            else -> throw IllegalStateException("Listener kind $kind takes no failure")
        }
    }
}
