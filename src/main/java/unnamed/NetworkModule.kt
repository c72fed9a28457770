/*
 * Sets up the region rules and the node API. NetworkModule wires a RegionAvailabilityMonitor to
 * AppSettings with the device region and the remote blocked list, and builds the ApiClient.
 * ProxyConfigSource fetches through that client and passes the API's reported region to the
 * monitor, so either region can mark the service as blocked. fetchProxyConfig turns the fetched
 * document into a ProxyConfig. The monitor writes AppSettings.blocked after each change of region
 * or list.
 */
package unnamed

import android.util.Log
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * The network side of the app: the region rules (the device's region against the remote
 * blocked-countries list, kept by [monitor] into AppSettings.blocked) and the client of the JSON
 * API that lists the proxy nodes.
 */
class NetworkModule(
    val remoteConfig: AppRemoteConfig,
    val appSettings: AppSettings,
    val regionProvider: Analytics,
    val monitor: RegionAvailabilityMonitor,
) {
    /**
     * apiClient is assigned in init, after the monitor has been attached.
     */
    val apiClient: ApiClient

    init {
        // Attaching publishes at once, so AppSettings.blocked holds a value before any fetch.
        monitor.attach(appSettings, regionProvider.region(), remoteConfig.getBlockedCountries())
        apiClient = ApiClient(regionProvider)
    }

    /** Re-reads the blocked countries, as after a remote-config fetch. */
    fun refreshRegionRules() = monitor.updateBlockedCountries(remoteConfig.getBlockedCountries())

    /**
     * GETs the API's JSON document over HTTPS (httpJsonFetch). The address is read at each request
     * from the system property `securevpn.api.url`, so it can point at a server on this machine;
     * `securevpn.api.cert` names a certificate file that is then the only one trusted for it.
     */
    class ApiClient(private val regionProvider: Analytics) {
        // A missing or blank property falls back to the default address.
        val url: String
            get() = System.getProperty(API_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_API_URL

        // Headers go in this order: region, an optional no-cache, then the extras. Because putAll
        // runs last, an extra with the same key replaces an earlier one. If the fetch gives
        // neither a body nor an error, the IOException says "no response".
        suspend fun getJson(forceRefresh: Boolean, extraHeaders: Map<String, String?> = emptyMap()): JSONObject {
            val headers = LinkedHashMap<String, String?>()
            headers["X-Device-Region"] = regionProvider.region()
            if (forceRefresh) headers["Cache-Control"] = "no-cache"
            headers.putAll(extraHeaders)
            var body: JSONObject? = null
            var failure: String? = null
            val cert = System.getProperty(API_CERT_PROPERTY)?.takeIf { it.isNotBlank() }
            // Without the cert property the source is given null instead of a trust setting from a
            // file.
            val source = RemoteJsonSource(url, cert?.let { RemoteJsonSource.trusting(File(it)) })
            httpJsonFetch(source, headers, { body = it }, { failure = it })
            return body ?: throw IOException("API request failed: ${failure ?: "no response"}")
        }
    }

    companion object {
        const val API_URL_PROPERTY = "securevpn.api.url"
        const val API_CERT_PROPERTY = "securevpn.api.cert"
        const val DEFAULT_API_URL = "https://localhost:8443/nodes"
    }
}

/** Where the node list comes from: the API client, with the region it reports handed to the monitor. */
class ProxyConfigSource(
    val apiClient: NetworkModule.ApiClient,
    val monitor: RegionAvailabilityMonitor,
    val appSettings: AppSettings,
) {
    suspend fun fetch(forceRefresh: Boolean): JSONObject {
        // The debug header is sent only while debug mode is on.
        val extra = if (appSettings.debugMode.value) mapOf("X-Debug-Mode" to "1") else emptyMap()
        val json = apiClient.getJson(forceRefresh, extra)
        // optString returns "" when "region" is absent, and onServerRegion ignores an empty
        // region, so the last known server region stays.
        monitor.onServerRegion(json.optString("region"))
        return json
    }
}

/** Fetches the node list document and reads it as a [ProxyConfig]. */
suspend fun fetchProxyConfig(source: ProxyConfigSource, forceRefresh: Boolean): ProxyConfig =
    ProxyConfig.fromJson(source.fetch(forceRefresh))

/**
 * Whether the service is available in this region: the device's region, or the one the API reports,
 * in the blocked countries sets AppSettings.blocked.
 */
class RegionAvailabilityMonitor(val kind: Int) {
    // The fields are volatile, so isBlocked reads current values from any thread.
    @Volatile
    var blockedCountries: Set<String> = emptySet()
        private set

    @Volatile
    var deviceRegion: String = ""
        private set

    @Volatile
    var serverRegion: String = ""
        private set

    // Null until attach, and publish does nothing while it is null.
    private var settings: AppSettings? = null

    // An empty region never matches. For example, device "DE" with blocked {"DE"} gives true. Only
    // the regions are uppercased, so the countries must be given in upper case to match.
    val isBlocked: Boolean
        get() = (deviceRegion.isNotEmpty() && deviceRegion in blockedCountries) ||
            (serverRegion.isNotEmpty() && serverRegion in blockedCountries)

    fun attach(settings: AppSettings, deviceRegion: String, blockedCountries: Set<String>) {
        this.settings = settings
        this.deviceRegion = deviceRegion.uppercase()
        this.blockedCountries = blockedCountries
        publish()
    }

    fun updateBlockedCountries(countries: Set<String>) {
        blockedCountries = countries
        publish()
    }

    fun onServerRegion(region: String?) {
        // For example, " de " becomes "DE". A null or blank region leaves everything unchanged.
        val normalized = region?.trim()?.uppercase() ?: ""
        if (normalized.isEmpty()) return
        serverRegion = normalized
        publish()
    }

    // The value is always written, but the log line appears only when the blocked state changes.
    private fun publish() {
        val blocked = isBlocked
        val flow = settings?.blocked ?: return
        if (flow.value != blocked) {
            Log.i(TAG, "region blocked=$blocked device=$deviceRegion server=$serverRegion")
        }
        flow.value = blocked
    }

    companion object {
        const val TAG = "RegionAvailability"
    }
}
