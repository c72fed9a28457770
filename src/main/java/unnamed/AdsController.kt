/*
 * Default methods give screens an ads interface while the state and work stay in
 * DefaultAdsManager, which the interface casts itself to. An interstitial show first passes
 * checkShow, which logs SHOW_START and then the first reason to refuse. Only after that does it
 * use a cached ad or start a load. Rewarded shows and preloading go straight to the manager.
 */
package unnamed

import android.app.Activity

/**
 * What the screens ask of the ads: show a placement's ad, preload. DefaultAdsManager is the one
 * implementation, and these calls run its logic.
 */
interface AdsController {
    /** Shows the rewarded ad of [placement] (legacy names accepted), waiting for its load if needed. */
    fun showRewarded(listener: AdListener, activity: Activity, placement: String) {
        manager().showRewardedPlacement(listener, activity, placement)
    }

    /** Starts loading every placement that is allowed now. */
    fun preload() {
        manager().preloadAds()
    }

    /**
     * Shows the cached interstitial of [placement] when ads are allowed, no ad is showing and the
     * 8 s cooldown is over; without a fresh cached ad it starts a load and reports
     * "interstitial_not_loaded".
     */
    fun showInterstitialAd(activity: Activity, placement: String, listener: AdListener) {
        val manager = manager()
        // Every lookup, load and log below uses the resolved placement ID, not the name the caller
        // passed.
        val placementId = DefaultAdsManager.resolvePlacement(placement)
        val enabled = manager.remoteConfig.isFeatureEnabled("interstitial_ad_enabled")
        val adUnitId = manager.getAdUnitId(placementId)
        if (!checkShow(manager, activity, "interstitial", placementId, adUnitId, enabled, listener)) return
        // An ad that is no longer fresh counts as missing: its entry is removed, a new load starts
        // and the caller hears the failure at once rather than waiting.
        val entry = manager.interstitialCache[placementId]?.takeIf { manager.isCacheFresh(it.loadedElapsedRealtime) }
        if (entry == null) {
            manager.logAdEvent("interstitial", placementId, adUnitId, AdEvent.SHOW_NO_CACHE, null)
            manager.interstitialCache.remove(placementId)
            manager.loadInterstitial(placementId)
            listener.onAdFailed("interstitial_not_loaded")
            return
        }
        manager.showInterstitial(activity, placementId, entry.ad, listener)
    }

    /**
     * Every implementation must be a DefaultAdsManager, or these default methods throw
     * ClassCastException.
     */
    private fun manager(): DefaultAdsManager = this as DefaultAdsManager

    /** Logs the start of a show and tells whether it may go on; when not, the listener hears why. */
    private fun checkShow(
        manager: DefaultAdsManager,
        activity: Activity,
        format: String,
        placementId: String,
        adUnitId: String,
        formatEnabled: Boolean,
        listener: AdListener,
    ): Boolean {
        manager.logAdEvent(format, placementId, adUnitId, AdEvent.SHOW_START, null)
        val disabledReason = manager.checkAdAvailability(placementId, formatEnabled)
        val reason = when {
            disabledReason != null -> disabledReason
            !manager.isActivityAvailable(activity) -> "ad_showing_or_activity_gone"
            !manager.isShowCooldownOver() -> "show_cooldown"
            else -> return true
        }
        // A refusal from checkAdAvailability logs SHOW_DISABLE. An unavailable activity or a
        // running cooldown logs SHOW_RETURN_SHOWING instead, for example with reason
        // show_cooldown.
        val event = if (disabledReason != null) AdEvent.SHOW_DISABLE else AdEvent.SHOW_RETURN_SHOWING
        manager.logAdEvent(format, placementId, adUnitId, event, reason)
        listener.onAdFailed(reason)
        return false
    }
}
