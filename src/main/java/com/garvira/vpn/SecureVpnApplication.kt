/*
 * Builds the process-wide object graph in AppGraph, starts the remote config fetch, mobile ads SDK
 * setup and attribution, then logs an app open event with device and network details and registers
 * a screen-unlock receiver. The construction block runs only while AppGraph has no remote config
 * yet, and its assignment order matters because later constructors read earlier AppGraph entries.
 * The ads SDK start runs at most once, guarded by a flag on the ads manager and by an initializing
 * or initialized check under the settings lock. The app open logging runs on every call and
 * depends on the reporter built in the guarded block.
 */
package com.garvira.vpn

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.RemoteException
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import unnamed.ActivityCallbacks
import unnamed.AdapterCreator
import unnamed.AdLoader
import unnamed.AdsClientConfig
import unnamed.AdsFlagRegistry
import unnamed.AdsFlags
import unnamed.AdsLog
import unnamed.AdUnitType
import unnamed.Analytics
import unnamed.AppGraph
import unnamed.AnalyticsReporter
import unnamed.AppRemoteConfig
import unnamed.AppSettings
import unnamed.AppsFlyerAttribution
import unnamed.BroadcastReceiverHolder
import unnamed.DefaultAdsManager
import unnamed.ErrorReporter
import unnamed.ExecutorPool
import unnamed.InitListener
import unnamed.InitTask
import unnamed.ListenerAdapter
import unnamed.MobileAdsSettings
import unnamed.NetworkModule
import unnamed.ProxyConfigSource
import unnamed.PushRecallManager
import unnamed.RegionAvailabilityMonitor
import unnamed.RemoteConfigCallback
import unnamed.VpnConnectionManager

class SecureVpnApplication : Application() {

    /**
     * Registered for ACTION_USER_PRESENT at the end of onCreate.
     */
    val userPresentReceiver = BroadcastReceiverHolder(1)

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ActivityCallbacks)
        // The remote config is stored at the assignment below, so once a graph exists a repeated
        // call skips the whole block and keeps the existing instances.
        if (AppGraph.remoteConfigInstance == null) {
            // The crash reporter and analytics must be assigned first because analytics() and the
            // constructors below read them from AppGraph.
            AppGraph.crashReporter = ErrorReporter(8)
            AppGraph.analyticsInstance = Analytics(this)
            val analytics = AppGraph.analytics()
            val reporter = AnalyticsReporter()
            reporter.context = this
            reporter.analytics = analytics
            reporter.preferences = getSharedPreferences("analytics_reporter", Context.MODE_PRIVATE)
            AppGraph.analyticsReporter = reporter
            AppGraph.remoteConfigInstance = AppRemoteConfig(AppGraph.crashReporter, AppGraph.analytics())
            AppGraph.appSettings = AppSettings(this)
            AppGraph.deviceRegionProvider = Analytics(3, this)
            AppGraph.regionAvailabilityMonitor = RegionAvailabilityMonitor(18)
            // Settings, region provider and region monitor have to be assigned before this call,
            // since the network module receives them directly.
            AppGraph.networkModule = NetworkModule(
                AppGraph.remoteConfig(),
                AppGraph.appSettings,
                AppGraph.deviceRegionProvider,
                AppGraph.regionAvailabilityMonitor,
            )
            AppGraph.pushRecallManager = PushRecallManager(this, AppGraph.remoteConfig(), AppGraph.analytics())
            // Built after the network module and push recall manager because the proxy source
            // takes the module's API client and the manager receives the recall manager.
            AppGraph.vpnRepository = VpnConnectionManager(
                this,
                AppGraph.remoteConfig(),
                ProxyConfigSource(
                    AppGraph.networkModule.apiClient,
                    AppGraph.regionAvailabilityMonitor,
                    AppGraph.appSettings,
                ),
                AppGraph.analytics(),
                AppGraph.crashReporter,
                AppGraph.pushRecallManager,
            )
            AppGraph.adsManager = DefaultAdsManager(
                this,
                AppGraph.remoteConfig(),
                AppGraph.appSettings,
                AppGraph.analytics(),
                AppGraph.crashReporter,
                AppGraph.vpnRepository,
            )
            val remoteConfig = AppGraph.remoteConfig()
            // The fetch is asynchronous, so onCreate continues at once; the success listener wraps
            // the fetched callback and the failure listener wraps the remote config itself.
            val task = remoteConfig.configStore.fetchAndActivate()
            val onFetched = RemoteConfigCallback(5, remoteConfig)
            task.addOnSuccessListener(ListenerAdapter(8, onFetched)).addOnFailureListener(ListenerAdapter(9, remoteConfig))

            val adsManager = AppGraph.adsManager
            if (!adsManager.initialized) {
                // The flag is set before any work, so a later call on this manager skips the SDK
                // start even if the start below fails.
                adsManager.initialized = true
                val application = adsManager.application
                val settings = MobileAdsSettings.getInstance()
                // Only the first caller that is neither initializing nor initialized goes on.
                val shouldInitialize = synchronized(settings.lock) {
                    if (settings.isInitializing || settings.isInitialized) {
                        false
                    } else {
                        settings.isInitializing = true
                        true
                    }
                }
                // The settings lock is released before the heavy setup, and the setting manager
                // lock then serializes the manager setup and the SDK start.
                if (shouldInitialize) {
                    synchronized(settings.settingManagerLock) {
                        try {
                            settings.ensureSettingManager(application)
                            val manager = settings.settingManager
                            if (manager != null) {
                                manager.registerInitListener(InitListener(1, settings))
                                manager.setAdapterCreator(AdapterCreator())
                            }
                        } catch (e: RemoteException) {
                            AdsLog.error("MobileAdsSettingManager initialization failed", e)
                        }
                        AdsFlagRegistry.initialize(application)
                        // Picks the thread. If the background flag and the registry flag are both
                        // set, a background task runs it. If only the executor flag and the
                        // registry flag are set, the sequential executor runs it. Otherwise it
                        // starts synchronously. For example, initOnBackgroundThread false,
                        // initOnExecutor true and the registry flag true gives the sequential
                        // executor.
                        if (AdsFlags.initOnBackgroundThread.get() &&
                            AdsClientConfig.instance.flags.get(AdsFlagRegistry.backgroundInitFlag)
                        ) {
                            AdsLog.info("Initializing on bg thread")
                            ExecutorPool.background.execute(InitTask(settings, 1))
                        } else if (AdsFlags.initOnExecutor.get() &&
                            AdsClientConfig.instance.flags.get(AdsFlagRegistry.backgroundInitFlag)
                        ) {
                            ExecutorPool.sequential.execute(InitTask(settings, 0))
                        } else {
                            AdsLog.info("Initializing on calling thread")
                            settings.initializeSdk()
                        }
                        // The loaders are created whichever branch ran, so on the executor paths
                        // they can exist before the SDK start has finished.
                        settings.interstitialLoader = AdLoader(application, AdUnitType.INTERSTITIAL)
                        settings.rewardedLoader = AdLoader(application, AdUnitType.REWARDED)
                        settings.appOpenLoader = AdLoader(application, AdUnitType.APP_OPEN_AD)
                    }
                }
            }

            val attribution = AppsFlyerAttribution(this, AppGraph.analytics(), AppGraph.crashReporter)
            // These defaults apply until fetched values are activated: 100 for the gp key and 5
            // for the chuanyin key.
            attribution.remoteConfig.setDefaults(
                mapOf(
                    "af_init_rate_gp" to 100,
                    "af_init_rate_chuanyin" to 5,
                ),
            )
            // The nullable flag has three cases: true starts attribution now, false does nothing,
            // and null fetches config first and leaves the outcome to a completion listener
            // wrapping the attribution object.
            val enabled = attribution.enabled
            if (enabled != null) {
                if (enabled) {
                    AppsFlyerAttribution.start(attribution)
                }
            } else {
                attribution.remoteConfig.fetchAndActivate().addOnCompleteListener(ListenerAdapter(1, attribution))
            }
        }

        // This part runs outside the guarded block on every call and assumes the reporter was
        // assigned there earlier in this process.
        val reporter = AppGraph.analyticsReporter
        val preferences = reporter.preferences
        val hasOpened = preferences.getBoolean("has_opened", false)
        // This stays true until has_opened is written below, so only the first logged open of an
        // install reports it.
        val isFirstOpen = !hasOpened
        val analytics = reporter.analytics
        val context: Context = reporter.context
        val telephonyManager = context.getSystemService(TelephonyManager::class.java)
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager?.activeNetwork
        // With no connectivity service or no active network, capabilities stay null and detection
        // falls back to the interface scan.
        val capabilities = if (activeNetwork != null) {
            connectivityManager.getNetworkCapabilities(activeNetwork)
        } else {
            null
        }
        val isVpnOn = if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            true
        } else {
            // Fall back to looking for an active tun interface.
            runCatching {
                Collections.list(NetworkInterface.getNetworkInterfaces())
                    .any { it.isUp && it.name.startsWith("tun") }
            }.getOrDefault(false)
        }
        val typeConnectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val currentNetwork = typeConnectivityManager?.activeNetwork
        // The when checks run in order, so capabilities carrying both WIFI and VPN transports
        // report "wifi". No service or no active network gives "none", and null capabilities give
        // "unknown".
        val networkType = if (typeConnectivityManager != null && currentNetwork != null) {
            val currentCapabilities = typeConnectivityManager.getNetworkCapabilities(currentNetwork)
            when {
                currentCapabilities == null -> "unknown"
                currentCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                currentCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                currentCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                else -> "other"
            }
        } else {
            "none"
        }
        val displayMetrics = context.resources.displayMetrics
        // Null telephony and build values become empty strings. Country codes are uppercased with
        // Locale.ROOT so the result does not depend on the device locale. gaid is always empty,
        // and android_id fills both the android_id and device_id keys.
        val eventParams = mapOf(
            "is_vpn_on" to isVpnOn,
            "sim_country" to (telephonyManager?.simCountryIso ?: "").uppercase(Locale.ROOT),
            "network_country" to (telephonyManager?.networkCountryIso ?: "").uppercase(Locale.ROOT),
            "carrier_name" to (telephonyManager?.simOperatorName ?: ""),
            "timezone" to TimeZone.getDefault().id,
            "system_language" to Locale.getDefault().toLanguageTag(),
            "gaid" to "",
            "android_id" to (Settings.Secure.getString(context.contentResolver, "android_id") ?: ""),
            "device_id" to (Settings.Secure.getString(context.contentResolver, "android_id") ?: ""),
            "device_brand" to (Build.BRAND ?: ""),
            "device_model" to (Build.MODEL ?: ""),
            "screen_resolution" to "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}",
            "os_version" to (Build.VERSION.RELEASE ?: ""),
            "network_type" to networkType,
            "channel" to "chuanyin",
        )
        // Map plus builds a new map, adding is_first_open without changing eventParams.
        analytics.logEvent("app_open", eventParams + mapOf("is_first_open" to isFirstOpen))
        if (!hasOpened) {
            // apply writes asynchronously and is only done on the first open, since afterwards the
            // flag is already true.
            preferences.edit().putBoolean("has_opened", true).apply()
        }

        // The receiver is registered on each run of this method and is never unregistered here.
        registerReceiver(
            userPresentReceiver,
            IntentFilter(Intent.ACTION_USER_PRESENT),
        )
    }
}
