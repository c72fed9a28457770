/*
 * Checks the application's start-up. The shared objects in AppGraph are wired to each other, the
 * user-present receiver and ads are set up, and the app_open event is logged once as a first open.
 * A second onCreate then reuses everything. The second test checks that ActivityCallbacks counts
 * started activities.
 */
package com.garvira.vpn

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import unnamed.ActivityCallbacks
import unnamed.AppGraph
import unnamed.MobileAdsSettings

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val freshApp = FreshApp()

    /**
     * Keeps only the app_open events from the Analytics log, in logged order.
     */
    private fun appOpenEvents() = ShadowLog.getLogsForTag("Analytics").map { it.msg }.filter { it.startsWith("event app_open ") }

    @Test
    fun startUpBuildsTheSharedObjectsInOrderAndLogsTheFirstOpenOnce() {
        val app = RuntimeEnvironment.getApplication() as SecureVpnApplication
        // Each object holds the ones built before it.
        assertSame(AppGraph.analytics(), AppGraph.analyticsReporter.analytics)
        assertSame(AppGraph.remoteConfig(), AppGraph.adsManager.remoteConfig)
        assertSame(AppGraph.pushRecallManager, AppGraph.vpnRepository.notifier)
        assertSame(AppGraph.vpnRepository, AppGraph.adsManager.vpnState)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === app.userPresentReceiver })
        val ads = MobileAdsSettings.getInstance()
        assertTrue(ads.isInitialized && ads.appOpenLoader != null && ads.rewardedLoader != null)
        // The remote-config fetch reports through its success listener.
        val fetched = { ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("event remote_config_fetched") } }
        // Waits up to 250 rounds of 20 ms, about 5 s, for the background fetch to report.
        for (i in 0 until 250) {
            if (fetched()) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(fetched())
        // single() fails unless exactly one app_open has been logged so far.
        val first = appOpenEvents().single()
        // Counts the parameters after the brace: "{a=1, b=2}" splits into 2, so the event carries
        // 16 parameters.
        assertEquals(16, first.substringAfter('{').split(", ").size)
        assertTrue(first, "is_first_open=true" in first)

        // A later launch keeps the objects and logs is_first_open false.
        val manager = AppGraph.vpnRepository
        // Running onCreate again acts as a second launch in the same process.
        app.onCreate()
        assertSame(manager, AppGraph.vpnRepository)
        assertTrue("is_first_open=false" in appOpenEvents().last())
    }

    @Test
    fun activityCallbacksCountTheStartedActivities() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ActivityCallbacks.startedCount)
        // Stopping the only started activity brings the count back to 0.
        controller.pause().stop()
        assertEquals(0, ActivityCallbacks.startedCount)
    }
}
