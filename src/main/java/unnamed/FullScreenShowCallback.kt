/*
 * Turns the ad SDK's full-screen callbacks for one app-open or interstitial show into bookkeeping
 * on the shared DefaultAdsManager. A display records the impression with both the retry policy and
 * the frequency capper. A failed display or a dismissal clears adShowing and stamps lastShowTime.
 * A dismissal also reloads the same placement when it is still allowed. Rewarded shows use
 * EarnedRewardListener to set a flag that is shared with the show's own callback.
 */
package unnamed

import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Full-screen callback of one app-open or interstitial show: counts the impression, logs each
 * step, clears adShowing when the ad goes away and reloads the placement after a dismissal.
 */
class FullScreenShowCallback(
    private val manager: DefaultAdsManager,
    private val placementId: String,
    private val listener: AdListener,
    private val adUnitId: String,
    private val isInterstitial: Boolean,
) : AdEventCallback() {
    /**
     * Picks the flag name on dismissal and also serves as the format label in every log and
     * analytics event of this show.
     */
    private val format = if (isInterstitial) "interstitial" else "app_open"

    override fun onAdDisplayed() {
        // Both the retry policy and the capper count the impression under the same placement id,
        // so each sees every display.
        manager.retryPolicy.recordImpression(placementId)
        manager.frequencyCapper.recordImpression(placementId)
        listener.onShown()
        manager.logAdEvent(format, placementId, adUnitId, AdEvent.AD_DISPLAYED, null)
        manager.analytics.logEvent("ad_shown", pairsToMap("ad_format" to format, "placement" to placementId))
    }

    override fun onAdDisplayFailed(error: AdError) {
        manager.adShowing = false
        // Failures also stamp lastShowTime, so any spacing that is measured from it counts a
        // failed show the same as a shown one.
        manager.lastShowTime = SystemClock.elapsedRealtime()
        manager.logAdEvent(format, placementId, adUnitId, AdEvent.AD_DISPLAY_FAILED, error.message)
        listener.onAdFailed("show_failed")
    }

    override fun onAdClicked() {
        manager.logAdEvent(format, placementId, adUnitId, AdEvent.AD_CLICKED, null)
    }

    override fun onAdDismissed() {
        manager.adShowing = false
        manager.lastShowTime = SystemClock.elapsedRealtime()
        // The remote flag that gates reloading follows the ad format: interstitial_ad_enabled or
        // app_open_ad_enabled.
        val flag = if (isInterstitial) "interstitial_ad_enabled" else "app_open_ad_enabled"
        if (manager.isAdAllowed(placementId, manager.remoteConfig.isFeatureEnabled(flag))) {
            // The next ad of the same format starts loading before the listener hears of the
            // dismissal.
            if (isInterstitial) manager.loadInterstitial(placementId) else manager.loadAppOpenAd(placementId)
        }
        listener.onDismissed()
        manager.logAdEvent(format, placementId, adUnitId, AdEvent.AD_HIDDEN, null)
        manager.analytics.logEvent("ad_dismissed", pairsToMap("ad_format" to format, "placement" to placementId))
    }
}

/**
 * Reward listener of a rewarded show: marks [earned], which the show's callback reads at
 * dismissal, logs the reward and tells the listener.
 */
open class EarnedRewardListener(
    private val earned: Ref.BooleanRef,
    private val listener: AdListener,
    private val manager: DefaultAdsManager,
    private val placementId: String,
    private val adUnitId: String,
) {
    fun onUserEarnedReward() {
        // Set before the listener is told, so a dismissal handled after onRewarded already sees
        // the reward as earned.
        earned.element = true
        manager.logAdEvent("reward", placementId, adUnitId, AdEvent.AD_REWARDED, null)
        listener.onRewarded()
    }
}

/** Reward listener of a back-fill show. */
class BackFillRewardCallback(
    manager: DefaultAdsManager,
    listener: AdListener,
    adUnitId: String,
    earned: Ref.BooleanRef,
) : EarnedRewardListener(earned, listener, manager, DefaultAdsManager.BACKFILL_PLACEMENT, adUnitId)
