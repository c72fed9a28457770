/*
 * Holds the app's settings as state flows: two debug switches seeded from the private
 * "app_settings" preferences, and a region-blocked flag that lives only in memory.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's settings: the "app_settings" preferences, the debug switches read from them at
 * start, and whether the service is blocked in this region. Writers store the preference and
 * then update the flow (DispatchFunction kinds 1, 2).
 */
class AppSettings(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Seeded once from the stored preference when constructed. A later write to the preference
     * shows up here only if the writer also sets the flow.
     */
    val debugMode: MutableStateFlow<Boolean> = MutableStateFlow(prefs.getBoolean(KEY_DEBUG_MODE, false))

    /**
     * useTestAds returns this same flow object, so setting either one changes both.
     */
    val useDebugAdId: MutableStateFlow<Boolean> = MutableStateFlow(prefs.getBoolean(KEY_USE_DEBUG_AD_ID, false))

    /** Test ad unit ids are used while the debug ad id switch is on. */
    val useTestAds: MutableStateFlow<Boolean>
        get() = useDebugAdId

    /** Set by the region checks (RegionAvailabilityMonitor); never stored. */
    val blocked: MutableStateFlow<Boolean> = MutableStateFlow(false)

    companion object {
        const val PREFS_NAME = "app_settings"
        const val KEY_DEBUG_MODE = "debug_mode"
        const val KEY_USE_DEBUG_AD_ID = "use_debug_ad_id"
    }
}
