package unnamed

import android.os.SystemClock
import kotlin.jvm.internal.Ref

/**
 * Full-screen callback for the back-fill rewarded interstitial. Every event is
 * logged through [owner] and forwarded to [callbacks].
 *
 * [rewardGranted] is a [Ref.BooleanRef] shared with the caller; it is read when
 * the ad is dismissed.
 */
class RewardedBackfillListener (
    private val owner: DefaultAdsManager,
    private val callbacks: AdListener,
    private val adUnitId: String,
    private val rewardGranted: Ref.BooleanRef
) : AdEventCallback() {



    /**
     * Records the back-fill rewarded click event.
     */
    override fun onAdClicked() {
        this.owner.logAdEvent(
            "reward",
            "back_fill_interreward",
            this.adUnitId,
            AdEvent.AD_CLICKED,
            null
        )
    }

    /**
     * Ad dismissed: clears the showing flag and records the time, reloads the
     * back-fill ad when the owner allows it, logs reward_incomplete if no reward
     * was granted, then logs the hidden and dismissed events.
     */
    override fun onAdDismissed() {
        val telemetryManager = this.owner.analytics
        // elapsedRealtime is monotonic and counts deep sleep, so the stored show time is
        // unaffected by wall-clock changes.
        this.owner.adShowing = false
        this.owner.lastShowTime = SystemClock.elapsedRealtime()

        // The back-fill reload runs only when isAdAllowed returns true for this placement with the
        // rewarded_ad_enabled flag.
        if (this.owner.isAdAllowed("back_fill_interreward",
                this.owner.remoteConfig.isFeatureEnabled("rewarded_ad_enabled")))
            this.owner.loadBackFill()



        // Log the reward-incomplete reason only when reward was NOT granted.
        if (!rewardGranted.element) {
            telemetryManager.logEvent(
            "reward_incomplete",
                PairMapKt.singletonMap(Pair("placement", "back_fill_interreward")))
        }

        // onDismissed fires before the hidden and dismissed events are logged.
        this.callbacks.onDismissed()
        this.owner.logAdEvent(
            "reward",
            "back_fill_interreward",
            this.adUnitId,
            AdEvent.AD_HIDDEN,
            null
        )
        // reward_granted is read at dismissal, so a grant set on the shared ref after this point
        // is not reported.
        telemetryManager.logEvent(
            "ad_dismissed",
            MapUtil.mapOfPairs(
                Pair("ad_format", "rewarded_interstitial"),
                Pair("placement", "back_fill_interreward"),
                Pair("reward_granted", rewardGranted.element)
            )
        )
    }

    /** Back-fill ad failed to show: clears the showing flag and logs the failure. */
    override fun onAdDisplayFailed(error: AdError) {
        // Same reset as on dismissal, so a failed show does not leave the showing flag set.
        this.owner.adShowing = false
        this.owner.lastShowTime = SystemClock.elapsedRealtime()
        val errorMessage = error.message

        this.owner.logAdEvent(
            "reward",
            "back_fill_interreward",
            this.adUnitId,
            AdEvent.AD_DISPLAY_FAILED,
            errorMessage
        )
        // The caller gets a fixed reason; the ad error message only goes to the event log.
        this.callbacks.onAdFailed("backfill_show_failed")
    }

    /**
     * Back-fill ad became fully visible.
     *
     * 1. Resets the retry tracker for this placement.
     * 2. Increments the stored impression count for this placement.
     * 3. Logs the displayed event, ad_shown and reward_ad_show.
     */
    override fun onAdDisplayed() {
        // A successful display clears the retry state for this placement.
        this.owner.retryPolicy.reset("back_fill_interreward")

        val frequencyCapper = this.owner.frequencyCapper
        val impressionKey = "impression_" + "back_fill_interreward"
        // Preferences must be loaded before they are read below.
        frequencyCapper.ensurePrefs()
        val prefs = frequencyCapper.prefs
        // Read-increment-write on a per-placement key: a missing key reads 0, so the first
        // impression stores 1. apply() writes asynchronously.
        prefs.edit().putInt(impressionKey, prefs.getInt(impressionKey, 0) + 1).apply()
        this.callbacks.onShown()
        this.owner.logAdEvent(
            "reward",
            "back_fill_interreward",
            this.adUnitId,
            AdEvent.AD_DISPLAYED,
            null
        )

        val telemetryManager = this.owner.analytics
        telemetryManager.logEvent(
            "ad_shown",
            MapUtil.mapOfPairs(
                Pair("ad_format", "rewarded_interstitial"),
                Pair("placement", "back_fill_interreward")
            )
        )
        // ecpm is always reported as 0, with fixed network and format values.
        telemetryManager.logEvent("reward_ad_show", MapUtil.mapOfPairs(
            Pair("ad_unit", this.owner.getAdUnitId("back_fill_interreward")),
            Pair("network", "admob"),
            Pair("format", "rewardedInter"),
            Pair("ecpm", 0)
        ))
    }
}
