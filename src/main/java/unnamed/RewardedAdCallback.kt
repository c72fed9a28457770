/*
 * Handles the display lifecycle of one rewarded ad for a placement by updating shared state on the
 * ads manager and passing each event to the listener, the event log and analytics. The shared
 * rewardGranted flag is read only on dismissal, so it must be set before onAdDismissed runs for
 * the ad to count as rewarded.
 */
package unnamed

import android.os.SystemClock
import kotlin.jvm.internal.Ref

class RewardedAdCallback(
    private val adManager: DefaultAdsManager,
    private val placement: String,
    private val callback: AdListener,
    private val adUnitId: String,
    private val rewardGranted: Ref.BooleanRef,
) : AdEventCallback() {
    override fun onAdDisplayed() {
        // The retry policy and the frequency capper both count the impression at display time, not
        // at click or dismissal.
        adManager.retryPolicy.recordImpression(placement)
        adManager.frequencyCapper.recordImpression(placement)
        callback.onShown()
        adManager.logAdEvent("reward", placement, adUnitId, AdEvent.AD_DISPLAYED, null)
        adManager.analytics.logEvent(
            "ad_shown",
            mapOf(
                "ad_format" to "rewarded",
                "placement" to placement,
            ),
        )
        // The ad_unit value comes from getAdUnitId(placement) rather than from the adUnitId field,
        // and ecpm is always logged as 0.
        adManager.analytics.logEvent(
            "reward_ad_show",
            mapOf(
                "ad_unit" to adManager.getAdUnitId(placement),
                "network" to "admob",
                "format" to "rewarded",
                "ecpm" to 0,
            ),
        )
    }

    override fun onAdDisplayFailed(error: AdError) {
        // Failure resets the same state as dismissal, so lastShowTime (from the monotonic
        // elapsedRealtime clock) is stamped even when nothing was shown.
        adManager.adShowing = false
        adManager.lastShowTime = SystemClock.elapsedRealtime()
        val msg = error.message
        adManager.logAdEvent("reward", placement, adUnitId, AdEvent.AD_DISPLAY_FAILED, msg)
        // The listener gets only the fixed reason "show_failed", and unlike dismissal this path
        // never triggers a reload.
        callback.onAdFailed("show_failed")
        adManager.errorReporter.report(IllegalStateException(msg), mapOf("ad_format" to "rewarded", "placement" to placement))
    }

    override fun onAdClicked() {
        adManager.logAdEvent("reward", placement, adUnitId, AdEvent.AD_CLICKED, null)
    }

    override fun onAdDismissed() {
        adManager.adShowing = false
        adManager.lastShowTime = SystemClock.elapsedRealtime()
        // Reloading uses the resolved placement, while logged events keep the raw one. The reload
        // runs only when isAdAllowed returns true.
        val resolved = DefaultAdsManager.resolvePlacement(placement)
        if (adManager.isAdAllowed(resolved, adManager.remoteConfig.isFeatureEnabled("rewarded_ad_enabled"))) {
            adManager.loadRewarded(resolved)
        }
        if (!rewardGranted.element) {
            adManager.analytics.logEvent("reward_incomplete", mapOf("placement" to placement))
        }
        callback.onDismissed()
        adManager.logAdEvent("reward", placement, adUnitId, AdEvent.AD_HIDDEN, null)
        adManager.analytics.logEvent(
            "ad_dismissed",
            mapOf(
                "ad_format" to "rewarded",
                "placement" to placement,
                "reward_granted" to rewardGranted.element,
            ),
        )
    }
}
