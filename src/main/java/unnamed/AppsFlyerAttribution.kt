/*
 * Decides once per install whether install attribution runs, and starts the attribution SDK when
 * it does. decide rolls against a remote percentage, stores the outcome and logs it. Starting logs
 * an event and launches a background coroutine that fetches the attribution id. An exception
 * thrown while starting goes to the crash reporter instead of propagating.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import com.appsflyer.AppsFlyerLib
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Install attribution. Whether it runs is decided once per install: by a roll against the remote
 * rate for the app's channel (`af_init_rate_<channel>`, a percentage), made after the remote
 * config has been fetched and stored in "af_enabled". Once started, the attribution id is read
 * (AppsFlyerIdFetcher) and kept in "af_afid".
 */
class AppsFlyerAttribution(
    val app: Context,
    val analytics: Analytics,
    val crashReporter: ErrorReporter,
) {
    val prefs: SharedPreferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Resolved from the service registry at construction. checkActive runs before the component
     * lookup.
     */
    val remoteConfig: ConfigStore = ServiceRegistry.getInstance().let { registry ->
        registry.checkActive()
        (registry.components.get(ConfigComponent::class.java) as ConfigComponent).getDefault()
    }

    /**
     * Because of SupervisorJob, one failed child doesn't cancel the scope, so later launches still
     * run.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile
    var afId: String? = prefs.getString(KEY_AF_ID, null)

    /** The stored decision: true or false, or null while it has not been made. */
    val enabled: Boolean?
        get() = if (prefs.contains(KEY_ENABLED)) prefs.getBoolean(KEY_ENABLED, false) else null

    /** Makes and stores the decision from the fetched rate, and starts attribution when it is yes. */
    fun decide(): Boolean {
        // Clamped so an out-of-range config still gives a valid percentage. Random.nextInt(100)
        // gives 0..99, so rate 0 never enables and rate 100 always does. Rate 30 enables for rolls
        // 0..29, about 30% of installs.
        val rate = remoteConfig.getLong("af_init_rate_$CHANNEL").coerceIn(0L, 100L)
        val enabled = Random.nextInt(100) < rate
        // Stored with apply, which writes asynchronously. Calling decide again rolls and stores a
        // fresh decision.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        analytics.logEvent("af_init_decision", mapOf("channel" to CHANNEL, "rate" to rate, "enabled" to enabled))
        if (enabled) start(this)
        return enabled
    }

    companion object {
        const val CHANNEL = "chuanyin"
        const val PREFS_NAME = "af_attribution"
        const val KEY_ENABLED = "af_enabled"
        const val KEY_AF_ID = "af_afid"

        /** Starts the SDK and reads its id in the background. */
        @JvmStatic
        fun start(attribution: AppsFlyerAttribution) {
            // Only starting and launching are inside this try. An exception inside the launched
            // coroutine is not caught here.
            try {
                AppsFlyerLib.getInstance().start(attribution.app)
                attribution.analytics.logEvent("af_start", mapOf("channel" to CHANNEL))
                attribution.scope.launch {
                    // The fetcher is invoked with this coroutine's continuation directly, as its
                    // suspending body.
                    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                        AppsFlyerIdFetcher(attribution, null).invoke(this, continuation)
                    }
                }
            } catch (e: Exception) {
                attribution.crashReporter.report(e, mapOf("operation" to "af_start"))
            }
        }
    }
}
