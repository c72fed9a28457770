/*
 * Drives the app's screens under Robolectric against StandInServers and checks what a user would
 * see: the server list, tap-to-connect and tap-to-switch with their toasts and analytics logs, the
 * success screen's session display, and debug switches that survive a rebuilt application. Each
 * test sets state by writing straight into AppGraph's shared vpnRepository and adsManager. It then
 * polls the main looper with waitFor until the asynchronous UI catches up. Servers start only when
 * a test first reads them, and tearDown closes only servers that were started.
 */
package com.garvira.vpn.feature

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.garvira.vpn.FreshApp
import com.garvira.vpn.R
import com.garvira.vpn.SecureVpnApplication
import com.garvira.vpn.feature.backdoor.BackdoorActivty
import com.garvira.vpn.feature.location.LocationActivity
import com.garvira.vpn.feature.success.ConnectionSuccessActivity
import java.time.Duration
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.StandInServers
import unnamed.AdsTestControl
import unnamed.AppGraph
import unnamed.ConnectionState
import unnamed.NodeCatalog
import unnamed.VpnState
import unnamed.switchServer

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in API
class ScreensTest {
    @get:Rule
    val freshApp = FreshApp()

    /**
     * Lazy so that tests which never open the server list start no servers; install() runs once,
     * on first access.
     */
    private val servers = lazy { StandInServers().apply { install() } }
    /**
     * A getter rather than a stored field, so every use reads AppGraph's current repository
     * instead of one captured when the test class was built.
     */
    private val manager get() = AppGraph.vpnRepository

    @After
    fun tearDown() {
        // Checking isInitialized avoids reading servers.value here, which would start servers only
        // to close them.
        if (servers.isInitialized()) servers.value.close()
    }

    /** Runs the main looper (its clock too) until [done] holds. */
    private fun waitFor(done: () -> Boolean) {
        // A 20 s wall-clock budget, so a condition that never holds fails the test instead of
        // hanging it.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // idleFor moves the paused main-looper clock forward 50 ms and runs whatever falls
            // due, which lets delayed posts fire. The sleep then gives background threads real
            // time to post back. A condition met on the third pass costs 150 ms of looper time but
            // about 30 ms of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist
     * when it is returned.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** The server list, loaded from the stand-in API. */
    private fun openList(): Pair<LocationActivity, ViewGroup> {
        // Reading the lazy value installs the servers before the screen starts its load.
        servers.value
        val activity = open(LocationActivity::class.java)
        // The loading view turning GONE marks the end of the load, whether it succeeded or failed,
        // so both list tests can wait on it.
        waitFor { activity.requireViewById<View>(R.id.location_loading).visibility == View.GONE }
        return activity to activity.requireViewById<ViewGroup>(R.id.location_list)
    }

    /**
     * Fakes a live connection by rewriting repository state, without running a connect.
     */
    private fun markConnected() = manager.state.update { it.copy(status = ConnectionState.Connected) }

    private fun toastAfterTap(list: ViewGroup, index: Int): String? {
        list.getChildAt(index).performClick()
        // Waits for any toast at all, so a toast shown earlier in the same test would end the wait
        // at once; each test taps only once.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    /**
     * A substring match over every message logged under the tag, so the expected text can sit
     * inside a longer log line.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun serverListShowsNodeListWithSelectedMarked() {
        val (activity, list) = openList()
        // Every row is expected to be a plain TextView, with Auto first and the catalog's nodes
        // after it in order.
        val titles = (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Auto", "US Fast 1", "US Free 2", "US 1", "US 2", "US 3"), titles)
        assertEquals(listOf(true, false), listOf(list.getChildAt(0).isSelected, list.getChildAt(1).isSelected))
        // Selecting through the repository rather than by tap checks that the list follows
        // repository state. defaults[3] is the node shown in row 3, "US 1".
        manager.selectNode(NodeCatalog.defaults[3])
        waitFor { list.getChildAt(3).isSelected && !list.getChildAt(0).isSelected }
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.location_error).visibility)
    }

    @Test
    fun serverListSaysWhenTheListCannotBeLoaded() {
        // Closing the API before the screen opens makes its load fail.
        servers.value.api.close()
        val (activity, _) = openList()
        val error = activity.requireViewById<TextView>(R.id.location_error)
        assertEquals("Unable to load servers", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
    }

    @Test
    fun tapWhileDisconnectedConnectsToTheNode() {
        val (activity, list) = openList()
        // Row 3 is the free node "US 1". While disconnected, a tap connects to it and closes the
        // screen.
        list.getChildAt(3).performClick()
        waitFor { activity.isFinishing }
        assertEquals("US 1", manager.stateObservable.value.selectedNode.name)
        assertEquals(ConnectionState.Connected, manager.stateObservable.value.status)
        assertTrue(logged("Analytics", "event select_free_node {country=US}"))
    }

    @Test
    fun tapOnFreeNodeWhileConnectedSwitchesInPlace() {
        val (activity, list) = openList()
        markConnected()
        // Row 4 is "US 2". While connected, a free node switches without an ad and confirms with a
        // toast.
        assertEquals("Connected to US 2", toastAfterTap(list, 4))
        assertTrue(activity.isFinishing)
        assertEquals("US 2", manager.stateObservable.value.selectedNode.name)
        assertTrue(logged("Analytics", "event change_server {from_country=AUTO, to_country=US}"))
    }

    @Test
    fun fastNodeWhileConnectedUnlocksAfterTheRewardedAd() {
        // Has the ad report a reward when shown, so the fast-node unlock runs to completion and
        // adds time.
        AdsTestControl.rewardOnShow = true
        val (activity, list) = openList()
        markConnected()
        assertEquals("Connected to US Fast 1. +10min added", toastAfterTap(list, 1))
        assertTrue(activity.isFinishing)
        assertEquals("US Fast 1", manager.stateObservable.value.selectedNode.name)
        assertTrue(logged("Analytics", "event fast_unlock_success"))
    }

    @Test
    fun fastNodeWhileConnectedWithoutAnAdSaysSo() {
        AdsTestControl.loadDelayMillis = 600_000 // neither the ad nor its back-fill arrives in time
        val (activity, list) = openList()
        markConnected()
        assertEquals("No ad available, try later", toastAfterTap(list, 1))
        // On failure the screen stays open and the selection is still Auto.
        assertFalse(activity.isFinishing)
        assertEquals("Auto", manager.stateObservable.value.selectedNode.name)
    }

    @Test
    fun fastNodeWhileConnectedWithNoActivitySaysSo() {
        markConnected()
        var done = false
        // Passes the application context instead of an Activity, so no ad can be shown. The
        // completion callback must not run and the same toast must appear.
        runBlocking { switchServer(VpnState(), NodeCatalog.defaults[1], { done = true }, RuntimeEnvironment.getApplication(), this) }
        assertEquals("No ad available, try later" to false, ShadowToast.getTextOfLatestToast() to done)
    }

    @Test
    fun successScreenShowsSessionAndOffersTheInterstitial() {
        // 600 s of remaining time is expected to show as 00:10:00 (0 h, 10 min, 0 s). Below, 3599
        // s is expected as 00:59:59.
        manager.state.update { it.copy(status = ConnectionState.Connected, selectedNode = NodeCatalog.defaults[3], remainingSeconds = 600) }
        AppGraph.adsManager.loadInterstitial("connection_success_interstitial")
        // Half a second of looper time lets the preloaded interstitial load before the success
        // screen asks to show it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val activity = open(ConnectionSuccessActivity::class.java)
        val time = activity.requireViewById<TextView>(R.id.success_time)
        assertEquals("Server: US 1 (US)", activity.requireViewById<TextView>(R.id.success_server).text.toString())
        assertEquals("Time left: 00:10:00", time.text.toString())
        manager.state.update { it.copy(remainingSeconds = 3599) }
        waitFor { time.text.toString() == "Time left: 00:59:59" }
        // This log line shows that the success screen went on to show the interstitial for its
        // placement.
        waitFor { logged("DefaultAdsManager", "placement=connection_success_interstitial, state=show_do_show") }
    }

    @Test
    fun debugSwitchesPersistAndPickTheTestAdUnits() {
        val first = open(BackdoorActivty::class.java)
        // With both switches off, the rewarded placement resolves to this id.
        assertEquals("ca-app-pub-0000000000000000/0000000009", AppGraph.adsManager.getAdUnitId("node_switch_rewarded"))
        first.requireViewById<CompoundButton>(R.id.backdoor_debug_mode).performClick()
        first.requireViewById<CompoundButton>(R.id.backdoor_debug_ad_id).performClick()
        // Turning on debug mode and then debug ad id changes which id the same placement resolves
        // to.
        assertEquals("ca-app-pub-3940256099942544/5224354917", AppGraph.adsManager.getAdUnitId("node_switch_rewarded"))
        // The next launch builds its objects again from what was stored.
        AppGraph.remoteConfigInstance = null
        (RuntimeEnvironment.getApplication() as SecureVpnApplication).onCreate()
        // With the remote-config instance cleared and onCreate run again, objects are rebuilt from
        // what was stored. Checked switches and the switched id therefore show that both settings
        // persisted.
        val next = open(BackdoorActivty::class.java)
        assertTrue(next.requireViewById<CompoundButton>(R.id.backdoor_debug_mode).isChecked)
        assertTrue(next.requireViewById<CompoundButton>(R.id.backdoor_debug_ad_id).isChecked)
        assertEquals("ca-app-pub-3940256099942544/5224354917", AppGraph.adsManager.getAdUnitId("node_switch_rewarded"))
    }
}
