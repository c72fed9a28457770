/*
 * Loads, caches and shows full-screen ads (app-open, interstitial, rewarded and a back-fill
 * rewarded interstitial), and gates every request behind remote-config switches, the VPN
 * connection state and per-placement daily limits. preloadAds drives the load methods, which
 * record in-flight placements in loading sets or a flag and pass each result to a load callback
 * constructed with this manager. The show entry points read the per-format caches. When the cache
 * is empty or stale they store a pending show, guarded by a timeout posted to the main looper, and
 * start a load; otherwise they set adShowing and lastShowTime and attach a show callback before
 * calling show. Placement settings come from a remote JSON string that is parsed on every lookup.
 * Click and impression counters live in preferences reached through frequencyCapper, whose
 * ensurePrefs must run before prefs is read.
 */
package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import com.garvira.vpn.SecureVpnApplication
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Implements AdsController. remoteConfig supplies the feature switches and placement JSON,
 * featureFlags the test-ad switch, analytics receives every lifecycle event, and vpnState is read
 * by checkAdAvailability before any ad is allowed.
 */
class DefaultAdsManager(
    val application: SecureVpnApplication,
    val remoteConfig: AppRemoteConfig,
    val featureFlags: AppSettings,
    val analytics: Analytics,
    val errorReporter: ErrorReporter,
    val vpnState: VpnConnectionManager
) : AdsController {

    /**
     * Holds the placement lists and the constant used by preloadAds; none of it depends on
     * instance state.
     */
    companion object {
        /** 预加载的插屏占位列表 */
        internal val interstitialPlacements = listOf(
            "connection_success_interstitial", "disconnect_click_rewarded"
        )

        /** 预加载的激励广告占位列表（回填占位 back_fill_interreward 单独加载） */
        internal val rewardedPlacements = listOf(
            "page_entry_rewarded", "connect_click_rewarded",
            "duration_expired_rewarded", "node_switch_rewarded", "push_popup_rewarded"
        )

        private const val TAG = "DefaultAdsManager"
        /**
         * Holds the same value as the literal string that the load and show methods spell out;
         * preloadAds is the only shown code that refers to it by name.
         */
        const val BACKFILL_PLACEMENT = "back_fill_interreward"

        /** 展示占位位映射：旧调用 → 新占位位 */
        internal fun resolvePlacement(placement: String): String = when (placement) {
            "fast_node_unlock" -> "node_switch_rewarded"
            "vpn_time" -> "page_entry_rewarded"
            "hot_start" -> "hot_start_splash"
            "connect_success" -> "connection_success_interstitial"
            "disconnect" -> "disconnect_click_rewarded"
            else -> placement
        }
    }

    /**
     * Holds the click_ and impression_ counters keyed by placement id; every read here calls
     * ensurePrefs first and then uses prefs.
     */
    val frequencyCapper = PreferencesStore(application)


    val retryPolicy = AdImpressionTracker(0)
    /**
     * Runs the TimeoutRunnable of a pending show on the main thread after getShowTimeoutMillis.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Keyed by placement id. loadAppOpenAd skips a new request while the entry is fresh, and
     * showAppOpenAd removes the entry before display so the cache never hands out an ad that is
     * already being shown.
     */
    val appOpenCache = linkedMapOf<String, AppOpenCacheEntry>()
    /**
     * Placements with an app-open request in flight. loadAppOpenAd adds to it and skips ids
     * already present, so repeated preloads start no duplicate requests.
     */
    val appOpenLoading = linkedSetOf<String>()

    /**
     * Works like appOpenCache for interstitials; showInterstitial removes the entry before
     * display.
     */
    val interstitialCache = linkedMapOf<String, CachedInterstitialAd>()
    val interstitialLoading = linkedSetOf<String>()
    /**
     * Works like appOpenCache for rewarded placements; both showRewardedAd and
     * showRewardedPlacement drop entries from it.
     */
    val rewardedCache = linkedMapOf<String, RewardedCacheEntry>()
    val rewardedLoading = linkedSetOf<String>()
    /**
     * Holds rewarded shows that are waiting for a load, at most one per resolved placement id; a
     * later showRewardedPlacement for the same id replaces the entry.
     */
    val pendingRewardedShows = linkedMapOf<String, PendingShow>()
    val shownAds = linkedMapOf<String, Any>()
    val pendingRequests = linkedMapOf<String, Any>()

    /**
     * A single back-fill slot, used in place of a map because only one back-fill placement exists;
     * showBackFillCached clears it before display.
     */
    var backFillAd: BackFillCacheEntry? = null
    /**
     * A one-slot counterpart of the loading sets; loadBackFill sets it before requesting.
     */
    var backFillLoading = false
    /**
     * At most one back-fill show can wait for a load; showBackFillAd overwrites this slot.
     */
    var pendingBackFillShow: PendingShow? = null
    /**
     * Set true just before any show. isActivityAvailable, isShowCooldownOver and the two show
     * entry points refuse while it is true.
     */
    var adShowing = false
    /**
     * Holds the elapsedRealtime at which the last show started; 0 means no show yet, which
     * isShowCooldownOver treats as cooled down.
     */
    var lastShowTime: Long = 0L
    var initialized = false

    /** 判断 Activity 是否仍可用于展示（未结束、未销毁且当前没有广告在展示） */
    fun isActivityAvailable(activity: Activity): Boolean {
        // All three conditions must hold, because a finishing or destroyed Activity cannot host a
        // full-screen ad.
        return !activity.isFinishing && !activity.isDestroyed && !adShowing
    }

    /** 上报单次广告收益 */
    fun trackAdPaidEvent(
        format: String,
        placement: String,
        adUnitId: String,
        adValue: PaidAdValue,
        adSource: String?
    ) {
        // valueMicros is divided by one million, so 12500 micros is logged as 0.0125, and a null
        // adSource is logged as unknown.
        analytics.logEvent(
            "admob_bid_result",
            pairsToMap(
                Pair("ad_value_usd", adValue.valueMicros / 1E06),
                Pair("currency", adValue.currencyCode),
                Pair("ad_source", adSource ?: "unknown"),
                Pair("ad_unit_id", adUnitId),
                Pair("placement", placement),
                Pair("precision_type", adValue.precisionType),
                Pair("ad_format", format)
            )
        )
    }

    /** 获取广告单元 ID：测试模式使用 Google 测试广告，否则根据位位标识选择正式广告 */
    fun getAdUnitId(placementId: String): String {
        // The test branch is checked first, so with useTestAds on no production unit is returned.
        // In both branches the old and new names of connect_success, disconnect and hot_start get
        // the same unit, and any id not listed, including fast_node_unlock and vpn_time, falls to
        // the final default.
        if (featureFlags.useTestAds.value) {
            if (placementId == "connect_success" || placementId == "disconnect" ||
                placementId == "connection_success_interstitial" || placementId == "disconnect_click_rewarded"
            ) {
                return "ca-app-pub-3940256099942544/1033173712"
            } else if (placementId == "hot_start" || placementId == "hot_start_splash") {
                return "ca-app-pub-3940256099942544/9257395921"
            } else if (placementId == "back_fill_interreward") {
                return "ca-app-pub-3940256099942544/5354046379"
            } else return "ca-app-pub-3940256099942544/5224354917"
        } else if (placementId == "connect_success" ||
            placementId == "connection_success_interstitial"
        ) {
            return "ca-app-pub-0000000000000000/0000000003"
        } else if (placementId == "disconnect" || placementId == "disconnect_click_rewarded") {
            return "ca-app-pub-0000000000000000/0000000004"
        } else if (placementId == "hot_start" || placementId == "hot_start_splash") {
            return "ca-app-pub-0000000000000000/0000000005"
        } else if (placementId == "back_fill_interreward") {
            return "ca-app-pub-0000000000000000/0000000006"
        } else if (placementId == "duration_expired_rewarded") {
            return "ca-app-pub-0000000000000000/0000000007"
        } else if (placementId == "push_popup_rewarded") {
            return "ca-app-pub-0000000000000000/0000000002"
        } else if (placementId == "connect_click_rewarded") {
            return "ca-app-pub-0000000000000000/0000000008"
        } else return if (placementId == "node_switch_rewarded") {
            "ca-app-pub-0000000000000000/0000000009"
        } else {
            "ca-app-pub-0000000000000000/0000000001"
        }
    }

    /** 检查广告是否允许请求/展示：没有阻断原因时返回 true */
    fun isAdAllowed(placementId: String, formatEnabled: Boolean): Boolean {
        // Throws away the reason string; callers that report why a placement is blocked call
        // checkAdAvailability directly.
        return checkAdAvailability(placementId, formatEnabled) == null
    }

    /** 检查曝光是否在频控内 */
    fun isUnderImpressionLimit(placementId: String): Boolean {
        val placementConfig = getPlacementConfig(placementId)
        val limit = placementConfig.dailyImpressionLimit
        // A limit of 0 or less means uncapped, so no preference read happens.
        if (limit <= 0) return true
        frequencyCapper.ensurePrefs()
        val prefs = frequencyCapper.prefs
        // Compares strictly, so with a limit of 3 a stored count of 2 passes and a count of 3
        // blocks.
        return prefs.getInt("impression_$placementId", 0) < limit
    }

    /** 防连续点击冷却判断 */
    fun isShowCooldownOver(): Boolean {
        if (adShowing) return false
        // Uses an 8-second cooldown: a show started at 10,000 ms blocks until elapsedRealtime
        // reaches 18,000.
        return lastShowTime == 0L || SystemClock.elapsedRealtime() - lastShowTime >= 8_000L
    }

    /** 判断缓存是否在 TTL 内 */
    fun isCacheFresh(loadedAt: Long): Boolean {
        // A load time of 0 or less means nothing was loaded, so the entry counts as stale.
        if (loadedAt <= 0L) return false
        // elapsedRealtime counts from boot, including sleep, so changing the wall clock cannot
        // make a cached ad look fresh.
        val age = SystemClock.elapsedRealtime() - loadedAt
        val defaultTtlMinutes = remoteConfig.getLongValue("ad_cache_ttl_minutes")
        // Remote values below 1 are raised to one minute. For example, 30 gives 1,800,000 ms, so
        // an ad loaded 29 minutes ago is still fresh.
        val ttlMinutes = if (defaultTtlMinutes < 1L) 1L else defaultTtlMinutes
        val ttlMillis = ttlMinutes * 60_000L
        return age <= ttlMillis
    }

    /**
     * Starts a request only when the placement is allowed, not already loading and has no fresh
     * cached ad. A refused placement logs LOAD_DISABLE; a busy or fresh one returns silently.
     */
    fun loadAppOpenAd(placementId: String) {
        val adUnitId = getAdUnitId(placementId)
        if (isAdAllowed(placementId, remoteConfig.isFeatureEnabled("app_open_ad_enabled"))) {
            if (!appOpenLoading.contains(placementId)) {
                val existing = appOpenCache[placementId]
                if (existing == null || !isCacheFresh(existing.loadedElapsedRealtime)) {
                    appOpenLoading.add(placementId)
                    logAdEvent("app_open", placementId, adUnitId, AdEvent.AD_REQUEST, null)
                    analytics.logEvent(
                        "ad_load_started",
                        pairsToMap(
                            Pair("ad_format", "app_open"),
                            Pair("placement", placementId)
                        )
                    )
                    val req = AdRequestBuilder(AdRequestConfig(1))
                    // The result arrives asynchronously in AppOpenLoadCallback, which receives
                    // this manager and both ids.
                    AppOpenAd.load(
                        application,
                        adUnitId,
                        req,
                        AppOpenLoadCallback(this, placementId, adUnitId)
                    )
                    return
                }
            }
        }
        // Re-evaluates the gate, parsing the config again, so LOAD_DISABLE is logged only for a
        // refused placement and never for one that is in flight or fresh.
        if (!isAdAllowed(placementId, remoteConfig.isFeatureEnabled("app_open_ad_enabled"))) {
            logAdEvent("app_open", placementId, adUnitId, AdEvent.LOAD_DISABLE, null)
        }
    }

    /** 加载插屏广告 */
    fun loadInterstitial(placementId: String) {
        val adUnitId = getAdUnitId(placementId)
        // Follows the same gate, in-flight and freshness order as loadAppOpenAd, using the
        // interstitial switch and interstitialCache.
        if (isAdAllowed(placementId, remoteConfig.isFeatureEnabled("interstitial_ad_enabled"))) {
            if (!interstitialLoading.contains(placementId)) {
                val existing = interstitialCache[placementId]
                if (existing == null || !isCacheFresh(existing.loadedElapsedRealtime)) {
                    interstitialLoading.add(placementId)
                    logAdEvent("interstitial", placementId, adUnitId, AdEvent.AD_REQUEST, null)
                    analytics.logEvent(
                        "ad_load_started",
                        pairsToMap(
                            Pair("ad_format", "interstitial"),
                            Pair("placement", placementId)
                        )
                    )
                    val req = AdRequestBuilder(AdRequestConfig(1))
                    InterstitialAd.load(
                        application,
                        adUnitId,
                        req,
                        InterstitialLoadCallback(this, placementId, adUnitId)
                    )
                    return
                }
            }
        }
        if (!isAdAllowed(placementId, remoteConfig.isFeatureEnabled("interstitial_ad_enabled"))) {
            logAdEvent("interstitial", placementId, adUnitId, AdEvent.LOAD_DISABLE, null)
        }
    }

    /** 加载激励广告 */
    fun loadRewarded(placementId: String) {
        val adUnitId = getAdUnitId(placementId)
        // Follows the same order as loadAppOpenAd, using the rewarded switch and rewardedCache.
        if (isAdAllowed(placementId, remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
            if (!rewardedLoading.contains(placementId)) {
                val existing = rewardedCache[placementId]
                if (existing == null || !isCacheFresh(existing.loadedElapsedRealtime)) {
                    rewardedLoading.add(placementId)
                    logAdEvent("reward", placementId, adUnitId, AdEvent.AD_REQUEST, null)
                    analytics.logEvent(
                        "ad_load_started",
                        pairsToMap(
                            Pair("ad_format", "rewarded"),
                            Pair("placement", placementId)
                        )
                    )
                    val req = AdRequestBuilder(AdRequestConfig(1))
                    RewardedAd.load(
                        application,
                        adUnitId,
                        req,
                        RewardedLoadCallback(this, placementId, adUnitId)
                    )
                    return
                }
            }
        }
        if (!isAdAllowed(placementId, remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
            logAdEvent("reward", placementId, adUnitId, AdEvent.LOAD_DISABLE, null)
        }
    }

    /** 加载回填广告 */
    fun loadBackFill() {
        val adUnitId = getAdUnitId("back_fill_interreward")
        // Back-fill has no switch of its own; it is gated by the rewarded-ad switch like the
        // rewarded placements.
        if (isAdAllowed("back_fill_interreward", remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
            if (!backFillLoading) {
                val existing = backFillAd
                if (existing == null || !isCacheFresh(existing.loadedElapsedRealtime)) {
                    backFillLoading = true
                    // Logged under format reward, so logAdEvent reports it as reward_ad, while the
                    // ad_load_started event names the format rewarded_interstitial.
                    logAdEvent("reward", "back_fill_interreward", adUnitId, AdEvent.AD_REQUEST, null)
                    analytics.logEvent(
                        "ad_load_started",
                        pairsToMap(
                            Pair("ad_format", "rewarded_interstitial"),
                            Pair("placement", "back_fill_interreward")
                        )
                    )
                    val req = AdRequestBuilder(AdRequestConfig(1))
                    RewardedInterstitialAd.load(
                        application,
                        adUnitId,
                        req,
                        BackFillLoadCallback(this, adUnitId)
                    )
                    return
                }
            }
        }
        if (!isAdAllowed("back_fill_interreward", remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
            logAdEvent("reward", "back_fill_interreward", adUnitId, AdEvent.LOAD_DISABLE, null)
        }
    }

    /**
     * 统一广告生命周期日志。
     * - 成功/正常：Log.i
     * - 失败/错误（加载/展示失败）：Log.w
     */
    fun logAdEvent(
        format: String,
        placement: String,
        adUnitId: String,
        event: AdEvent,
        detail: String?
    ) {
        // detail is appended only when it is non-blank, so a blank string adds no error field to
        // the log line.
        val message = StringBuilder()
            .append("format=").append(format)
            .append(", placement=").append(placement)
            .append(", state=").append(event.stateName)
            .append(", adUnit=").append(adUnitId)
            .apply {
                if (!detail.isNullOrBlank()) append(", error=").append(detail)
            }
            .toString()

        // Only the two failure events log at warn level; frequency caps and disabled states log at
        // info.
        if (event == AdEvent.AD_LOAD_FAILED || event == AdEvent.AD_DISPLAY_FAILED) {
            Log.w(TAG, message)
        } else {
            Log.i(TAG, message)
        }

        // Any format other than app_open and interstitial, including reward, maps to reward_ad.
        val eventName = when (format) {
            "app_open" -> "app_open_ad"
            "interstitial" -> "interstitial_ad"
            else -> "reward_ad"
        }
        // A null detail becomes an empty error_msg, while a blank detail is passed on unchanged.
        analytics.logEvent(
            eventName,
            pairsToMap(
                Pair("ad_unit_id", adUnitId),
                Pair("placement", placement),
                Pair("ad_state", event.stateName),
                Pair("error_msg", detail ?: "")
            )
        )
    }

    /** 从占位位远控配置获取展示超时时间 */
    fun getShowTimeoutMillis(placementId: String): Long {
        // A missing, zero or negative maxWaitSeconds falls back to 5 seconds. For example, 3 gives
        // 3000 ms and 0 gives 5000 ms.
        val timeoutSec = getPlacementConfig(placementId).maxWaitSeconds.takeIf { it > 0 } ?: 5L
        return timeoutSec * 1000L
    }

    /** 解析单个占位位广告配置 */
    fun getPlacementConfig(placementId: String): AdPlacementConfig {
        // Unknown placements default to AdPlacementConfig(); each field present in the JSON
        // overrides its default separately.
        val defaultConfig = AppRemoteConfig.defaultAdPlacements[placementId] ?: AdPlacementConfig()
        // Reads the JSON on every call, so a remote change applies at once, at the cost of parsing
        // the JSON again each time.
        val jsonStr = remoteConfig.configStore.getString("ad_placements_config")
        // A blank remote string falls back to the bundled default JSON.
        val source = jsonStr.ifBlank { AppRemoteConfig.defaultAdPlacementsJson }

        // Malformed remote JSON is replaced by the bundled default rather than surfacing as an
        // exception.
        val root = runCatching { JSONObject(source) }.getOrNull() ?: JSONObject(AppRemoteConfig.defaultAdPlacementsJson)
        // A placement missing from the JSON gets its defaults without any field lookups.
        val json = root.optJSONObject(placementId) ?: return defaultConfig

        return AdPlacementConfig(
            enabled = json.optBoolean("enabled", defaultConfig.enabled),
            dailyImpressionLimit = json.optInt("daily_impression_limit", defaultConfig.dailyImpressionLimit),
            dailyClickLimit = json.optInt("daily_click_limit", defaultConfig.dailyClickLimit),
            maxWaitSeconds = json.optLong("max_wait_seconds", defaultConfig.maxWaitSeconds),
        )
    }


    /** 预加载所有广告占位位 */
    fun preloadAds() {
        // Each pre-check repeats the gate inside the load method, so a disabled placement is
        // skipped here without logging LOAD_DISABLE.
        if (isAdAllowed("hot_start_splash", remoteConfig.isFeatureEnabled("app_open_ad_enabled"))) {
            loadAppOpenAd("hot_start_splash")
        }
        interstitialPlacements.forEach { rawPlacement ->
            val resolved = resolvePlacement(rawPlacement)
            if (isAdAllowed(resolved, remoteConfig.isFeatureEnabled("interstitial_ad_enabled"))) {
                loadInterstitial(resolved)
            }
        }
        rewardedPlacements.forEach { rawPlacement ->
            val resolved = resolvePlacement(rawPlacement)
            if (isAdAllowed(resolved, remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
                loadRewarded(resolved)
            }
        }
        // Back-fill loads last and is gated by the rewarded switch.
        if (isAdAllowed(BACKFILL_PLACEMENT, remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
            loadBackFill()
        }
    }

    fun showAppOpenAd(
        activity: Activity,
        placementId: String,
        targetAd: AppOpenAd,
        listener: AdListener
    ) {
        val adUnitId = targetAd.adUnitId()
        // The impression cap is checked before any state changes; a capped placement keeps its
        // cached ad, and the listener gets impression_frequency_capped.
        if (!isUnderImpressionLimit(placementId)) {
            logAdEvent("app_open", placementId, adUnitId, AdEvent.SHOW_RETURN_SHOWING, "impression_frequency_capped")
            listener.onAdFailed("impression_frequency_capped")
            return
        }
        // Removes the ad from the cache before showing it, so no later call can show the same ad
        // object again.
        appOpenCache.remove(placementId)
        // adShowing and lastShowTime are set before show, so a second request arriving meanwhile
        // is refused by the adShowing checks.
        adShowing = true
        lastShowTime = SystemClock.elapsedRealtime()
        // The callback is attached before show so that every full-screen event reaches
        // FullScreenShowCallback; isInterstitial false marks the ad as app-open.
        targetAd.callbackHolder.setCallback(
            FullScreenShowCallback(
                manager = this,
                placementId = placementId,
                listener = listener,
                adUnitId = adUnitId,
                isInterstitial = false
            )
        )
        logAdEvent("app_open", placementId, adUnitId, AdEvent.SHOW_DO_SHOW, null)
        targetAd.show(activity)
    }

    fun showInterstitial(
        activity: Activity,
        placementId: String,
        targetAd: InterstitialAd,
        listener: AdListener
    ) {
        val adUnitId = targetAd.adUnitId()
        if (!isUnderImpressionLimit(placementId)) {
            logAdEvent("interstitial", placementId, adUnitId, AdEvent.SHOW_RETURN_SHOWING, "impression_frequency_capped")
            listener.onAdFailed("impression_frequency_capped")
            return
        }
        interstitialCache.remove(placementId)
        adShowing = true
        lastShowTime = SystemClock.elapsedRealtime()
        val showCallback = FullScreenShowCallback(
            manager = this,
            placementId = placementId,
            listener = listener,
            adUnitId = adUnitId,
            isInterstitial = true
        )
        // The cast requires targetAd to be an InterstitialAdImpl; any other implementation throws
        // ClassCastException at this point.
        val adImpl = targetAd as InterstitialAdImpl
        // 回调经远程接口设置，远程调用失败只记日志
        try {
            // When remoteAd is null no callback is attached, and show still runs.
            adImpl.remoteAd?.setContentCallback(ContentCallbackWrapper(showCallback))
        } catch (e: RemoteException) {
            AdsClientLogger.error("#007 Could not call remote method.", e)
        }
        logAdEvent("interstitial", placementId, adUnitId, AdEvent.SHOW_DO_SHOW, null)
        targetAd.show(activity)
    }

    fun showRewardedAd(
        activity: Activity,
        placementId: String,
        targetAd: RewardedAd,
        listener: AdListener
    ) {
        val adUnitId = targetAd.adUnitId()
        if (!isUnderImpressionLimit(placementId)) {
            logAdEvent("reward", placementId, adUnitId, AdEvent.SHOW_RETURN_SHOWING, "impression_frequency_capped")
            listener.onAdFailed("impression_frequency_capped")
            return
        }
        rewardedCache.remove(placementId)
        adShowing = true
        lastShowTime = SystemClock.elapsedRealtime()
        // earned is shared by RewardedAdCallback and EarnedRewardListener, so a flag set through
        // one is visible to the other.
        val earned = Ref.BooleanRef()
        targetAd.callbackHolder.setCallback(
            RewardedAdCallback(
                this,
                placementId,
                listener,
                adUnitId = adUnitId,
                earned
            )
        )
        logAdEvent("reward", placementId, adUnitId, AdEvent.SHOW_DO_SHOW, null)
        // The reward listener goes to show itself, apart from the full-screen callback set above.
        targetAd.show(activity, EarnedRewardListener(earned, listener, this, placementId, adUnitId))
    }

    /**
     * 展示回填广告（激励插屏）。
     * 远控开关 → 点击频控 → 拿缓存（要在 TTL 内） → 展示。无缓存→缓存miss 日志 + 发起请求。
     */
    fun showBackFillAd(listener: AdListener, activity: Activity, failureReason: String) {
        val adUnitId = getAdUnitId("back_fill_interreward")
        // SHOW_START carries the caller's failureReason as its detail, recording why back-fill was
        // reached.
        logAdEvent("reward", "back_fill_interreward", adUnitId, AdEvent.SHOW_START, failureReason)
        val disabledReason = checkAdAvailability("back_fill_interreward", remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))
        // The listener always gets the caller's failureReason, not the block reason, which goes
        // only to the log.
        if (disabledReason != null || adShowing) {
            logAdEvent("reward", "back_fill_interreward", adUnitId, if (disabledReason != null) AdEvent.SHOW_DISABLE else AdEvent.SHOW_RETURN_SHOWING, disabledReason ?: failureReason)
            listener.onAdFailed(failureReason)
            return
        }
        val clickLimit = getPlacementConfig("back_fill_interreward").dailyClickLimit
        // Uses the back-fill placement's daily click limit.
        if (!frequencyCapper.isWithinCap(clickLimit, "back_fill_interreward")) {
            logAdEvent("reward", "back_fill_interreward", adUnitId, AdEvent.SHOW_RETURN_SHOWING, "backfill_click_frequency_capped")
            listener.onAdFailed("backfill_click_frequency_capped")
            return
        }
        val clickKey = "click_back_fill_interreward"
        frequencyCapper.ensurePrefs()
        val clickPrefs = frequencyCapper.prefs
        // The click is counted before the cache check, so a cache miss also uses up a click; for
        // example, a stored 2 becomes 3.
        clickPrefs.edit().putInt(clickKey, clickPrefs.getInt(clickKey, 0) + 1).apply()

        // A stale entry is treated as missing.
        val existing = backFillAd?.takeIf { isCacheFresh(it.loadedElapsedRealtime) }
        if (existing != null) {
            showBackFillCached(activity, existing.ad, listener)
            return
        }
        backFillAd = null
        logAdEvent("reward", "back_fill_interreward", adUnitId, AdEvent.SHOW_NO_CACHE, null)
        // If nothing else resolves the show first, onBackFillResolved runs with 0 after the
        // placement timeout, which is 5 s by default.
        val timeoutRunnable = TimeoutRunnable { onBackFillResolved(0, listener) }
        mainHandler.postDelayed(timeoutRunnable, getShowTimeoutMillis("back_fill_interreward"))
        // The WeakReference keeps the waiting show from holding on to the Activity.
        pendingBackFillShow = PendingShow(WeakReference(activity), listener, timeoutRunnable)
        // loadBackFill does nothing if a back-fill load is already in flight.
        loadBackFill()
    }

    /**
     * 展示激励广告。
     * 远控开关 → 点击频控 → 拿缓存（要在 TTL 内） → 展示。无缓存→缓存miss 日志 + 发起请求。
     *
     * @param placementId 旧/新占位均可，入口做解析
     */
    fun showRewardedPlacement(listener: AdListener, activity: Activity, placementId: String) {
        // Resolves the name first; for example, fast_node_unlock becomes node_switch_rewarded,
        // which then selects the unit, the config and the counters.
        val resolvedId = resolvePlacement(placementId)
        val adUnitId = getAdUnitId(resolvedId)
        logAdEvent("reward", resolvedId, adUnitId, AdEvent.SHOW_START, null)

        analytics.logEvent(
            "ad_show_requested",
            pairsToMap(
                Pair("ad_format", "rewarded"),
                Pair("placement", resolvedId)
            )
        )

        val disabledReason = checkAdAvailability(resolvedId, remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))
        // When only adShowing blocks the show, the logged detail is null and the listener receives
        // ads_disabled_or_vpn_disconnected.
        if (disabledReason != null || adShowing) {
            logAdEvent("reward", resolvedId, adUnitId, if (disabledReason != null) AdEvent.SHOW_DISABLE else AdEvent.SHOW_RETURN_SHOWING, disabledReason)
            listener.onAdFailed(disabledReason ?: "ads_disabled_or_vpn_disconnected")
            return
        }
        val clickLimit = getPlacementConfig(resolvedId).dailyClickLimit
        // The click cap is checked against the resolved id's dailyClickLimit, before the counter
        // is incremented.
        if (!frequencyCapper.isWithinCap(clickLimit, resolvedId)) {
            logAdEvent("reward", resolvedId, adUnitId, AdEvent.SHOW_RETURN_SHOWING, "click_frequency_capped")
            listener.onAdFailed("click_frequency_capped")
            return
        }
        val clickKey = "click_$resolvedId"
        frequencyCapper.ensurePrefs()
        val clickPrefs = frequencyCapper.prefs
        // The counter key uses the resolved id, for example click_node_switch_rewarded.
        clickPrefs.edit().putInt(clickKey, clickPrefs.getInt(clickKey, 0) + 1).apply()

        // A stale entry counts as a miss and is removed below.
        val existing = rewardedCache[resolvedId]?.takeIf { isCacheFresh(it.loadedElapsedRealtime) }
        if (existing != null) {
            showRewardedAd(activity, resolvedId, existing.ad, listener)
            return
        }
        logAdEvent("reward", resolvedId, adUnitId, AdEvent.SHOW_NO_CACHE, null)
        rewardedCache.remove(resolvedId)
        // The timeout captures the Activity strongly, while the pending entry holds it only
        // through a WeakReference.
        val timeoutRunnable = TimeoutRunnable {
            onRewardedResolved(resolvedId, activity, 0, listener)
        }
        mainHandler.postDelayed(timeoutRunnable, getShowTimeoutMillis(resolvedId))
        val pending = PendingShow(WeakReference(activity), listener, timeoutRunnable)
        // Stored under the resolved id, replacing any earlier pending show for it.
        pendingRewardedShows[resolvedId] = pending
        // loadRewarded skips the request if one for this id is already in flight.
        loadRewarded(resolvedId)
    }

    /** 展示已缓存的回填广告 */
    fun showBackFillCached(activity: Activity, targetAd: RewardedInterstitialAd, listener: AdListener) {
        // Back-fill ads expose adUnitId as a property, while the other formats call adUnitId().
        val adUnitId = targetAd.adUnitId
        val resolvedId = "back_fill_interreward"
        // Uses the back-fill placement's impression limit, and a capped show reports its own
        // backfill_ reason.
        if (!isUnderImpressionLimit(resolvedId)) {
            logAdEvent("reward", resolvedId, adUnitId, AdEvent.SHOW_RETURN_SHOWING, "backfill_impression_frequency_capped")
            listener.onAdFailed("backfill_impression_frequency_capped")
            return
        }
        // Clears the slot before show so the same ad cannot be served twice.
        backFillAd = null
        adShowing = true
        lastShowTime = SystemClock.elapsedRealtime()
        // earned is shared by RewardedBackfillListener and BackFillRewardCallback, so both see the
        // same reward flag.
        val earned = Ref.BooleanRef()
        targetAd.callbackHolder.setCallback(
            RewardedBackfillListener(
                this,
                listener,
                adUnitId,
                earned
            )
        )
        logAdEvent("reward", resolvedId, adUnitId, AdEvent.SHOW_DO_SHOW, null)
        targetAd.show(activity, BackFillRewardCallback(this, listener, adUnitId, earned))
    }

    /**
     * 判断当前是否允许广告出现，返回阻断原因（null 表示允许展示）
     */
    fun checkAdAvailability(placementId: String, formatEnabled: Boolean): String? {
        // The global switch and the VPN connection are checked first, so a failure of either gives
        // every placement the same reason. For example, with ads on, VPN connected and
        // formatEnabled false, the result is format_disabled, and only after that is the placement
        // JSON parsed.
        if (!remoteConfig.isFeatureEnabled("ads_enabled") || !vpnState.stateObservable.value.isConnected) {
            return "ads_disabled_or_vpn_disconnected"
        }
        if (!formatEnabled) return "format_disabled"
        val placementConfig = getPlacementConfig(placementId)
        if (!placementConfig.enabled) return "placement_disabled"
        return null
    }
}
