/*
 * Exercises AppGraph's DefaultAdsManager the way screens use it: rewarded and interstitial shows
 * against AdsTestControl, caches filled by preload, gating on remote config and connection state,
 * daily caps kept in frequencyCapper's prefs, the interstitial cooldown, the back-fill fallback
 * and the limit on how long a show waits. Every test calls start() first: it builds the app from
 * an optional remote-config JSON, picks up the manager, creates a host Activity and sets the
 * connection state. Time passes only through idle(), which moves the main-looper clock, so load
 * delays and cooldowns are counted in looper time.
 */
package unnamed

import android.app.Activity
import android.os.Looper
import com.garvira.vpn.FreshApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/** DefaultAdsManager over the ad stand-in, as the screens reach it (AdsController). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AdsTest {
    @get:Rule
    val freshApp = FreshApp()

    private lateinit var ads: DefaultAdsManager
    private lateinit var activity: Activity

    /** Records what one show tells its listener, in order. */
    private class Shown : AdListener {
        val events = mutableListOf<String>()
        override fun onShown() { events += "shown" }
        override fun onRewarded() { events += "rewarded" }
        override fun onDismissed() { events += "dismissed" }
        override fun onAdFailed(reason: String) { events += "failed:$reason" }
    }

    /**
     * doc is remote-config JSON handed to startApp; connected defaults to true because shows are
     * refused while disconnected.
     */
    private fun start(doc: String? = null, connected: Boolean = true) {
        startApp(doc)
        ads = AppGraph.adsManager
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setConnected(connected)
    }

    private fun setConnected(connected: Boolean) {
        val state = AppGraph.vpnRepository.state
        state.value = state.value.copy(status = if (connected) ConnectionState.Connected else ConnectionState.Disconnected)
    }

    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun rewarded() = Shown().also { ads.showRewarded(it, activity, "vpn_time") }

    private fun interstitial() = Shown().also { ads.showInterstitialAd(activity, "connect_success", it) }

    /**
     * Counters are stored under keys such as "impression_" plus the placement name; a missing key
     * counts as 0.
     */
    private fun count(key: String) = ads.frequencyCapper.prefs.getInt(key, 0)

    @Test
    fun rewardedShowWaitsForItsLoadThenRunsTheSdkCallbacksInOrder() {
        start()
        AdsTestControl.rewardOnShow = true
        val show = rewarded()
        idle()
        assertEquals(listOf("shown", "rewarded", "dismissed"), show.events)
        assertEquals(1, count("impression_page_entry_rewarded"))
        assertTrue(logged("Analytics", "admob_bid_result"))
    }

    @Test
    fun preloadRequestsEveryPlacementOnceUntilItsCacheGoesStale() {
        start()
        ads.preload()
        ads.preload()
        // Two back-to-back preloads still give 9 requests, so loads already in flight are not
        // requested again.
        assertEquals(9, AdsTestControl.loadRequests)
        idle()
        ads.preload()
        assertEquals(9, AdsTestControl.loadRequests)
        // Once loaded, the caches hold 1 app-open, 2 interstitial and 5 rewarded ads plus one
        // back-fill, which accounts for the 9 requests (1 + 2 + 5 + 1).
        assertEquals(listOf(1, 2, 5, true),
            listOf(ads.appOpenCache.size, ads.interstitialCache.size, ads.rewardedCache.size, ads.backFillAd != null))
        // 31 minutes of looper time leaves every cached ad stale, so the next preload requests all
        // 9 again, for 18 in total.
        idle(31 * 60)
        ads.preload()
        assertEquals(18, AdsTestControl.loadRequests)
    }

    @Test
    fun noAdUnlessAdsAreEnabledAndTheVpnIsConnected() {
        start(connected = false)
        ads.preload()
        val offline = rewarded()
        fetchRemoteConfig("""{"ads_enabled": false}""")
        setConnected(true)
        ads.preload()
        val disabled = rewarded()
        idle()
        assertEquals(listOf("failed:ads_disabled_or_vpn_disconnected"), offline.events)
        assertEquals(offline.events, disabled.events)
        // Neither preload requested anything, since one ran while disconnected and the other with
        // ads turned off.
        assertEquals(0, AdsTestControl.loadRequests)
    }

    @Test
    fun dailyClickAndImpressionCapsStopTheShows() {
        // Allows 2 clicks and 1 impression per day for the rewarded placement.
        start("""{"ad_placements_config": {"page_entry_rewarded": {"daily_click_limit": 2, "daily_impression_limit": 1}}}""")
        val first = rewarded()
        idle()
        val second = rewarded()
        val third = rewarded()
        assertEquals(listOf("shown", "dismissed"), first.events)
        // The first show used up the single allowed impression.
        assertEquals(listOf("failed:impression_frequency_capped"), second.events)
        // By now two show requests count against the click limit of 2, so the click cap is
        // reported first.
        assertEquals(listOf("failed:click_frequency_capped"), third.events)
    }

    @Test
    fun interstitialWaitsEightSecondsAfterTheLastShow() {
        start()
        ads.preload()
        idle()
        val first = interstitial()
        idle()
        val early = interstitial()
        // Eight seconds of looper time clears the cooldown that refused the early request.
        idle(8)
        val later = interstitial()
        idle()
        assertEquals(listOf("shown", "dismissed"), first.events)
        assertEquals(listOf("failed:show_cooldown"), early.events)
        assertEquals(first.events, later.events)
    }

    @Test
    fun failedLoadFallsBackToTheBackFillAd() {
        start()
        AdsTestControl.failNextLoad()
        val show = rewarded()
        idle()
        assertEquals(listOf("shown", "dismissed"), show.events)
        // The impression is counted under the back-fill's placement, not the rewarded one.
        assertEquals(1, count("impression_back_fill_interreward"))
    }

    @Test
    fun waitingShowGivesUpAfterMaxWaitSeconds() {
        start()
        AdsTestControl.loadDelayMillis = 60_000L
        val show = rewarded()
        // With the load held back 60 s, the show is still waiting after 19 s. By 24 s it has given
        // up, so the wait limit falls between the two.
        idle(19)
        assertEquals(emptyList<String>(), show.events)
        idle(5)
        assertEquals(listOf("failed:backfill_not_loaded"), show.events)
    }
}
