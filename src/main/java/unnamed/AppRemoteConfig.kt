/*
 * Wraps a remote key-value store with local fallbacks. On construction it gets the store from the
 * service registry, submits a settings task with an 1800-second fetch interval on the store's
 * executor, and then registers defaultValues as the store's defaults. Each getter reads the store
 * first and falls back to defaultValues, or to a caller or built-in default, when the stored value
 * is blank or zero. The getters that use Map.getValue throw for keys missing from defaultValues.
 */
package unnamed

import org.json.JSONObject

class AppRemoteConfig(
    val errorReporter: ErrorReporter,
    val analytics: Analytics
) {
    /**
     * Resolved once per instance: checkActive runs on the registry before the ConfigComponent
     * lookup, and the cast throws if that lookup returns null or another type.
     */
    val configStore: ConfigStore = ServiceRegistry.getInstance().let { registry ->
        registry.checkActive()
        (registry.components.get(ConfigComponent::class.java) as ConfigComponent).getDefault()
    }

    init {
        // The interval is copied from this first object into a second one, and only the second is
        // passed to the task.
        val settingsBuilder = ConfigSettings()
        settingsBuilder.fetchIntervalSeconds = 1800L
        val settings = ConfigSettings()
        settings.fetchIntervalSeconds = settingsBuilder.fetchIntervalSeconds
        // The result of TaskRunner.call is not kept. Defaults are registered on the next line.
        TaskRunner.call(FetchTask(FetchTask.KIND_SET_SETTINGS, configStore, settings), configStore.executor)
        configStore.setDefaults(defaultValues)
    }

    /**
     * A blank stored value falls back to the default list. For example, " us, ,de" splits into "
     * us", " ", "de", and after trim, uppercase and the empty-entry filter it becomes {"US",
     * "DE"}.
     */
    fun getBlockedCountries(): Set<String> {
        var str = configStore.getString("blocked_countries")
        if (str.isBlank()) {
            str = defaultValues.getValue("blocked_countries").toString()
        }
        return str.split(",")
            .map { it.trim().uppercase() }
            .filter { it.length > 0 }
            .toSet()
    }

    /**
     * Map.getValue throws for a key with no default. Only keys whose default is true take the
     * extra path: they also return true when the stored value's source equals 0. False and
     * non-boolean defaults use the stored boolean alone.
     */
    fun isFeatureEnabled(key: String): Boolean {
        return when (defaultValues.getValue(key)) {
            true -> configStore.getBoolean(key) || configStore.getValue(key).source == 0
            false -> configStore.getBoolean(key)
            else -> configStore.getBoolean(key)
        }
    }

    /**
     * A stored 0 counts as unset, so a remote value of 0 can never override the default. For
     * example, "vpn_mtu" stored as 0 returns 1400. A missing key throws, and a non-numeric default
     * throws NumberFormatException.
     */
    fun getLongValue(key: String): Long {
        val stored = configStore.getLong(key)
        return if (stored == 0L) defaultValues.getValue(key).toString().toLong() else stored
    }

    /**
     * Falls back in three steps: stored value, then the defaultValues entry (an empty string if
     * the key is absent), then the caller's defaultValue.
     */
    fun getStringValue(key: String, defaultValue: String): String {
        val remote = configStore.getString(key)
        val str = if (remote.isBlank()) defaultValues[key]?.toString() ?: "" else remote
        return if (str.isBlank()) defaultValue else str
    }

    /**
     * Any Throwable thrown while parsing the stored JSON is swallowed, and the built-in default
     * JSON is parsed instead.
     */
    fun getUpdateConfig(): JSONObject {
        val remote = configStore.getString("update_config")
        val str = if (remote.isBlank()) DEFAULT_UPDATE_CONFIG else remote
        return try {
            JSONObject(str)
        } catch (e: Throwable) {
            JSONObject(DEFAULT_UPDATE_CONFIG)
        }
    }

    /**
     * A blank string in the JSON is replaced by the caller's default, as is a missing key.
     */
    fun optUpdateString(key: String, default: String): String {
        val optString = getUpdateConfig().optString(key, default)
        return if (optString.isBlank()) default else optString
    }

    companion object {
        private const val DEFAULT_UPDATE_CONFIG =
            "{\n  \"prompt_interval_hours\": 6,\n  \"force_enabled\": false,\n  \"latest_version_code\": 1,\n  \"latest_version_name\": \"1.0\",\n  \"release_notes\": \"Bug fixes and performance improvements to make your connection faster and safer.\",\n  \"published_at\": \"2026.06.05 12:12\",\n  \"url\": \"https://app.example\"\n}"

        /**
         * Only maxWaitSeconds is set for each placement. The other fields come from
         * AdPlacementConfig's own defaults and are copied into defaultAdPlacementsJson below.
         */
        val defaultAdPlacements: Map<String, AdPlacementConfig> = mapOf(
            "page_entry_rewarded" to AdPlacementConfig(maxWaitSeconds = 20L),
            "connect_click_rewarded" to AdPlacementConfig(maxWaitSeconds = 20L),
            "duration_expired_rewarded" to AdPlacementConfig(maxWaitSeconds = 20L),
            "node_switch_rewarded" to AdPlacementConfig(maxWaitSeconds = 20L),
            "push_popup_rewarded" to AdPlacementConfig(maxWaitSeconds = 20L),
            "hot_start_splash" to AdPlacementConfig(maxWaitSeconds = 5L),
            "connection_success_interstitial" to AdPlacementConfig(maxWaitSeconds = 5L),
            "disconnect_click_rewarded" to AdPlacementConfig(maxWaitSeconds = 5L),
            "back_fill_interreward" to AdPlacementConfig(maxWaitSeconds = 3L)
        )

        // Placement defaults serialized as a JSON object keyed by placement name
        val defaultAdPlacementsJson: String = JSONObject(
            defaultAdPlacements.mapValues { (_, placement) ->
                mapOf(
                    "enabled" to placement.enabled,
                    "daily_impression_limit" to placement.dailyImpressionLimit,
                    "daily_click_limit" to placement.dailyClickLimit,
                    "max_wait_seconds" to placement.maxWaitSeconds
                )
            }
        ).toString()

        /**
         * Numeric entries are Longs because getLongValue parses each default's toString. The
         * "ad_placements_config" and "update_config" entries are JSON strings.
         */
        val defaultValues: Map<String, Any> = mapOf(
            "blocked_countries" to "CN",
            "vpn_initial_time_minutes" to 10L,
            "reward_time_minutes" to 10L,
            "fast_node_unlock_minutes" to 10L,
            "vpn_connect_timeout_seconds" to 15L,
            "vpn_proxy_probe_timeout_ms" to 3000L,
            "vpn_failover_max_attempts" to 10L,
            "vpn_mtu" to 1400L,
            "vpn_dns_servers" to "8.8.8.8,1.1.1.1,223.5.5.5",
            "notify_warn_seconds" to 180L,
            "user_present_recall_interval_minutes" to 30L,
            "ads_enabled" to true,
            "app_open_ad_enabled" to true,
            "interstitial_ad_enabled" to true,
            "rewarded_ad_enabled" to true,
            "interstitial_min_interval_seconds" to 60L,
            "app_open_cooldown_seconds" to 120L,
            "ad_cache_ttl_minutes" to 30L,
            "ad_placements_config" to defaultAdPlacementsJson,
            "share_text" to "Share Secure VPN",
            "update_config" to DEFAULT_UPDATE_CONFIG
        )
    }
}
