/*
 * Receives the outcome of ad loads and ends the shows waiting on them. On success, each load
 * callback clears its loading mark, forwards the ad's paid events to the manager, caches the ad
 * with its elapsedRealtime and logs AD_LOADED. On failure, it logs AD_LOAD_FAILED and then either
 * resolves a waiting show with status 0 or hands the placement to the retry policy. The resolve
 * functions empty the pending slot and cancel the timeout first, so each waiting show ends only
 * once.
 */
package unnamed

import android.app.Activity
import android.os.SystemClock

/** A loaded ad kept by DefaultAdsManager, with the elapsedRealtime of its load. */
data class AppOpenCacheEntry(val ad: AppOpenAd, val loadedElapsedRealtime: Long)

data class RewardedCacheEntry(val ad: RewardedAd, val loadedElapsedRealtime: Long)

data class BackFillCacheEntry(val ad: RewardedInterstitialAd, val loadedElapsedRealtime: Long)

private const val RETRY_DELAY_MILLIS = 5_000L

/**
 * After a failed load with nobody waiting, loads again after a delay that grows with each
 * failure, while the retry policy allows it.
 */
internal fun DefaultAdsManager.retryAfterFailure(placementId: String, reload: () -> Unit) {
    if (retryPolicy.recordFailure(placementId)) {
        // The delay is 5 s times the failure count the policy reports, so a count of 3 waits 15 s;
        // reload then runs on mainHandler's thread.
        mainHandler.postDelayed(reload, RETRY_DELAY_MILLIS * retryPolicy.failureCount(placementId))
    }
}

/**
 * Ends a rewarded show that waited for its load: [status] 1 means the ad loaded, 0 that it did not
 * load in time (the timeout) or failed. A loaded ad is shown at once; otherwise the back-fill ad
 * stands in, and the listener hears "rewarded_not_loaded" if that cannot show either. Every other
 * path that ends a waiting show removes its timeout, so a call for a listener that is no longer
 * waiting comes from the timeout of a show that a later show for the same placement replaced.
 */
fun DefaultAdsManager.onRewardedResolved(placementId: String, activity: Activity?, status: Int, listener: AdListener) {
    val pending = pendingRewardedShows[placementId]
    if (pending == null || pending.listener !== listener) {
        // Only the timeout of a show that a later one replaced gets here: that show gives up.
        listener.onAdFailed("rewarded_not_loaded")
        return
    }
    pendingRewardedShows.remove(placementId)
    mainHandler.removeCallbacks(pending.timeout)
    val adUnitId = getAdUnitId(placementId)
    // The activity is checked before the cache, so a gone activity reports activity_unavailable
    // even when an ad is loaded.
    if (activity == null || !isActivityAvailable(activity)) {
        logAdEvent("reward", placementId, adUnitId, AdEvent.SHOW_RETURN_SHOWING, "activity_unavailable")
        listener.onAdFailed("activity_unavailable")
        return
    }
    val entry = rewardedCache[placementId]?.takeIf { isCacheFresh(it.loadedElapsedRealtime) }
    // Status 1 is required as well: a status-0 call never shows the rewarded ad, even if a fresh
    // one is cached.
    if (status == 1 && entry != null) {
        showRewardedAd(activity, placementId, entry.ad, listener)
        return
    }
    logAdEvent("reward", placementId, adUnitId, AdEvent.SHOW_NOT_LOADED, "rewarded_not_loaded")
    showBackFillAd(listener, activity, "rewarded_not_loaded")
}

/**
 * Ends a back-fill show that waited for its load, as [onRewardedResolved] does for a rewarded
 * placement; without an ad the listener hears "backfill_not_loaded".
 */
fun DefaultAdsManager.onBackFillResolved(status: Int, listener: AdListener) {
    // All back-fill shows share one slot, so at most one waits at a time.
    val pending = pendingBackFillShow
    if (pending == null || pending.listener !== listener) {
        listener.onAdFailed("backfill_not_loaded")
        return
    }
    pendingBackFillShow = null
    mainHandler.removeCallbacks(pending.timeout)
    // The activity comes from the pending show's weak reference and is null once it has been
    // collected.
    val activity = pending.activity.get()
    val entry = backFillAd?.takeIf { isCacheFresh(it.loadedElapsedRealtime) }
    if (status == 1 && entry != null && activity != null && isActivityAvailable(activity)) {
        showBackFillCached(activity, entry.ad, listener)
        return
    }
    // For example, a fresh ad whose activity is gone gives activity_unavailable, while status 0 or
    // a missing or stale ad gives backfill_not_loaded.
    val reason = if (status == 1 && entry != null) "activity_unavailable" else "backfill_not_loaded"
    val placementId = DefaultAdsManager.BACKFILL_PLACEMENT
    logAdEvent("reward", placementId, getAdUnitId(placementId), AdEvent.SHOW_NOT_LOADED, reason)
    listener.onAdFailed(reason)
}

/** Load result of an app-open ad: fills the cache, or logs the failure. */
class AppOpenLoadCallback(
    private val manager: DefaultAdsManager,
    private val placementId: String,
    private val adUnitId: String,
) {
    fun onAdLoaded(ad: AppOpenAd) {
        // Cleared first, on success as on failure, so the placement is not left marked as loading.
        manager.appOpenLoading.remove(placementId)
        // The ad's source name is read when each paid event fires, not when the ad loads.
        ad.onPaidEventListener = { value ->
            manager.trackAdPaidEvent("app_open", placementId, adUnitId, value, ad.adSourceName)
        }
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // edits to the clock do not throw off the freshness checks.
        manager.appOpenCache[placementId] = AppOpenCacheEntry(ad, SystemClock.elapsedRealtime())
        manager.logAdEvent("app_open", placementId, adUnitId, AdEvent.AD_LOADED, null)
    }

    fun onAdFailedToLoad(error: AdError) {
        manager.appOpenLoading.remove(placementId)
        manager.logAdEvent("app_open", placementId, adUnitId, AdEvent.AD_LOAD_FAILED, error.message)
        manager.retryAfterFailure(placementId) { manager.loadAppOpenAd(placementId) }
    }
}

/** Load result of an interstitial ad: fills the cache, or logs the failure. */
class InterstitialLoadCallback(
    private val manager: DefaultAdsManager,
    private val placementId: String,
    private val adUnitId: String,
) {
    fun onAdLoaded(ad: InterstitialAd) {
        manager.interstitialLoading.remove(placementId)
        ad.onPaidEventListener = { value ->
            manager.trackAdPaidEvent("interstitial", placementId, adUnitId, value, ad.adSourceName)
        }
        manager.interstitialCache[placementId] = CachedInterstitialAd(ad, SystemClock.elapsedRealtime())
        manager.logAdEvent("interstitial", placementId, adUnitId, AdEvent.AD_LOADED, null)
    }

    fun onAdFailedToLoad(error: AdError) {
        manager.interstitialLoading.remove(placementId)
        manager.logAdEvent("interstitial", placementId, adUnitId, AdEvent.AD_LOAD_FAILED, error.message)
        manager.retryAfterFailure(placementId) { manager.loadInterstitial(placementId) }
    }
}

/** Load result of a rewarded ad: fills the cache and ends a show waiting for it. */
class RewardedLoadCallback(
    private val manager: DefaultAdsManager,
    private val placementId: String,
    private val adUnitId: String,
) {
    fun onAdLoaded(ad: RewardedAd) {
        manager.rewardedLoading.remove(placementId)
        ad.onPaidEventListener = { value ->
            manager.trackAdPaidEvent("rewarded", placementId, adUnitId, value, ad.adSourceName)
        }
        manager.rewardedCache[placementId] = RewardedCacheEntry(ad, SystemClock.elapsedRealtime())
        // Rewarded events are logged under the format reward, the same one the show path uses.
        manager.logAdEvent("reward", placementId, adUnitId, AdEvent.AD_LOADED, null)
        // A waiting show is resolved here with status 1 instead of waiting for its timeout.
        val pending = manager.pendingRewardedShows[placementId] ?: return
        // A collected activity arrives as null, which onRewardedResolved reports as
        // activity_unavailable.
        manager.onRewardedResolved(placementId, pending.activity.get(), 1, pending.listener)
    }

    fun onAdFailedToLoad(error: AdError) {
        manager.rewardedLoading.remove(placementId)
        manager.logAdEvent("reward", placementId, adUnitId, AdEvent.AD_LOAD_FAILED, error.message)
        val pending = manager.pendingRewardedShows[placementId]
        if (pending != null) {
            // A waiting show does not wait for its timeout once the load has failed.
            manager.onRewardedResolved(placementId, pending.activity.get(), 0, pending.listener)
        } else {
            // Only a failure with nobody waiting is retried; a waiting show is resolved with
            // status 0 instead.
            manager.retryAfterFailure(placementId) { manager.loadRewarded(placementId) }
        }
    }
}

/** Load result of the back-fill rewarded interstitial: fills its slot and ends a waiting show. */
class BackFillLoadCallback(
    private val manager: DefaultAdsManager,
    private val adUnitId: String,
) {
    private val placementId = DefaultAdsManager.BACKFILL_PLACEMENT

    fun onAdLoaded(ad: RewardedInterstitialAd) {
        manager.backFillLoading = false
        ad.onPaidEventListener = { value ->
            manager.trackAdPaidEvent("rewarded_interstitial", placementId, adUnitId, value, ad.adSourceName)
        }
        manager.backFillAd = BackFillCacheEntry(ad, SystemClock.elapsedRealtime())
        manager.logAdEvent("reward", placementId, adUnitId, AdEvent.AD_LOADED, null)
        val pending = manager.pendingBackFillShow ?: return
        // onBackFillResolved reads the activity from the pending show itself, so only the status
        // and the listener are passed.
        manager.onBackFillResolved(1, pending.listener)
    }

    fun onAdFailedToLoad(error: AdError) {
        manager.backFillLoading = false
        manager.logAdEvent("reward", placementId, adUnitId, AdEvent.AD_LOAD_FAILED, error.message)
        val pending = manager.pendingBackFillShow
        if (pending != null) {
            manager.onBackFillResolved(0, pending.listener)
        } else {
            manager.retryAfterFailure(placementId) { manager.loadBackFill() }
        }
    }
}
