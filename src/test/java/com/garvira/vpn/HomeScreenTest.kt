/*
 * Drives MainActivity's home screen through clicks, push intents and direct changes to
 * AppGraph.vpnRepository. It then checks texts, visibilities, toasts, started activities and
 * Analytics log lines. Each test gets its own StandInServers, installed when the test object is
 * built and closed after it. Tests wait with settle, which steps the main looper while real
 * threads answer.
 */
package com.garvira.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.garvira.vpn.feature.location.LocationActivity
import com.garvira.vpn.feature.success.ConnectionSuccessActivity
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standin.StandInServers
import unnamed.AdsTestControl
import unnamed.AppGraph
import unnamed.ConnectionState
import unnamed.NodeCatalog

/** The home screen's jobs, through MainActivity, against the stand-in servers. */
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in API
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val freshApp = FreshApp()

    /**
     * JUnit builds a new test object for each test, so every test starts its own servers, and
     * api.close() in one test affects only that test.
     */
    private val servers = StandInServers().apply { install() }
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: MainActivity get() = controller.get()

    /**
     * A null prepare result means VpnService needs no permission dialog; the permission test sets
     * its own intent after this runs.
     */
    @Before
    fun grantVpnPermission() = ShadowVpnService.setPrepareResult(null)

    @After
    fun stopServers() = servers.close()

    /**
     * A null action still puts the extra, with a null value.
     */
    private fun pushIntent(action: String?) =
        Intent(app, MainActivity::class.java).putExtra("com.garvira.vpn.extra.PUSH_ACTION", action)

    private fun launch(push: String? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, pushIntent(push)).setup()
        settle()
    }

    /** Runs the main looper, while background work answers in real time, until [done] (10 s at most). */
    private fun settle(done: () -> Boolean = { true }) {
        // done is checked after each 50 ms looper step, so the default returns after one step. On
        // timeout, the failure message carries the last 15 log lines.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out " + ShadowLog.getLogs().takeLast(15).map { "${it.tag}: ${it.msg} ${it.throwable}" })
    }

    /**
     * !! turns a missing view into a NullPointerException at the line that used it.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    private fun shown(id: Int) = activity.findViewById<View>(id)!!.visibility == View.VISIBLE

    private fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        settle()
    }

    private fun status() = AppGraph.vpnRepository.stateObservable.value.status

    private fun awaitStatus(status: ConnectionState) = settle { status() == status }

    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    /**
     * Each call takes the next started intent off the queue, so a second call sees the one after.
     */
    private fun nextStarted() = shadowOf(activity).nextStartedActivity

    @Test
    fun showsTheSessionAndFollowsItsChanges() {
        launch()
        assertEquals("Disconnected", text(R.id.home_status))
        assertEquals("Server: Auto (AUTO)", text(R.id.home_server))
        // A new session starts with 10 minutes; 5 reward minutes bring it to 15.
        assertEquals("Time left: 0:10:00", text(R.id.home_time))
        AppGraph.vpnRepository.addRewardTime(5)
        settle()
        assertEquals("Time left: 0:15:00", text(R.id.home_time))
    }

    @Test
    fun connectConnectsAndOpensTheSuccessScreen() {
        launch()
        click(R.id.home_connect)
        // awaitStatus returns once the repository is connected; the extra settle lets the UI catch
        // up.
        awaitStatus(ConnectionState.Connected)
        settle()
        assertEquals("Connected", text(R.id.home_status))
        assertEquals("Disconnect", text(R.id.home_connect))
        assertEquals(ConnectionSuccessActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun connectWithoutVpnPermissionWaitsForTheGrant() {
        val prepare = Intent("android.net.vpn.PREPARE")
        // A non-null prepare intent means the permission is not yet given, so connect must ask
        // first.
        ShadowVpnService.setPrepareResult(prepare)
        launch()
        click(R.id.home_connect)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(prepare, request.intent)
        assertTrue(events().any { it.startsWith("event vpn_perm_request") })
        assertEquals(ConnectionState.Disconnected, status())
        // Granting the request with RESULT_OK is what lets the connect go ahead.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        awaitStatus(ConnectionState.Connected)
    }

    @Test
    fun disconnectStopsTheSession() {
        // The connect push action connects straight from the launch intent.
        launch("connect")
        awaitStatus(ConnectionState.Connected)
        settle()
        click(R.id.home_connect)
        awaitStatus(ConnectionState.Disconnected)
        assertTrue(events().any { it == "event vpn_disconnected {user_initiated=true}" })
    }

    @Test
    fun addTimeWatchesTheRewardedAdAndAddsItsMinutes() {
        // With rewardOnShow set, a shown rewarded ad counts as earned, so the reward branch runs.
        AdsTestControl.rewardOnShow = true
        launch()
        click(R.id.home_add_time)
        settle { ShadowToast.getTextOfLatestToast() == "+10 min added" }
        // More than the starting 600 seconds shows the minutes were really added, not only
        // announced.
        settle { (AppGraph.vpnRepository.stateObservable.value.remainingSeconds) > 600 }
        assertTrue(events().any { it.startsWith("event add_time_click") })
    }

    @Test
    fun aLockedFastServerIsUnlockedFromTheHomeScreen() {
        launch()
        // Selecting NodeCatalog.defaults[1] brings up the unlock button this test clicks; its
        // unlock is logged with country US.
        AppGraph.vpnRepository.selectNode(NodeCatalog.defaults[1])
        settle()
        click(R.id.home_unlock)
        // Disconnected, no ad can show: the unlock is granted with the no-ad notice.
        settle { !shown(R.id.home_unlock) }
        assertEquals("No ad available, try later", ShadowToast.getTextOfLatestToast())
        assertTrue(events().any { it == "event fast_unlock_success {country=US}" })
    }

    @Test
    fun pushedActionsAreActedOnFromTheLaunchAndLaterIntents() {
        AdsTestControl.rewardOnShow = true
        launch("connect")
        awaitStatus(ConnectionState.Connected)
        assertTrue(events().any { it.startsWith("event notify_warning_click") })
        // A later intent with the add_time push goes through onNewIntent and watches the rewarded
        // ad.
        controller.newIntent(pushIntent("add_time"))
        settle { events().any { it.startsWith("event reward_earned") } }
        assertTrue(events().any { it.startsWith("event notify_expire_click") })
        // The pushed actions are consumed, so the recall manager's lock holds nothing afterwards.
        assertNull((AppGraph.pushRecallManager.lock as unnamed.ConsumableStateFlow).value)
    }

    @Test
    fun aMissingOrUnknownPushActionDoesNothing() {
        launch("unknown")
        // An intent with no push extra at all must be ignored as well.
        controller.newIntent(Intent(app, MainActivity::class.java))
        settle()
        // No click event with empty parameters was logged for either intent.
        assertFalse(events().any { it.endsWith("_click {}") })
        assertEquals(ConnectionState.Disconnected, status())
    }

    @Test
    fun aSessionErrorIsShownUntilDismissed() {
        // With the API closed, connect fails and the session's error reaches the message line.
        servers.api.close()
        launch()
        click(R.id.home_connect)
        settle { shown(R.id.home_message) }
        assertEquals("Connection failed, please retry", text(R.id.home_message))
        click(R.id.home_message)
        assertFalse(shown(R.id.home_message))
    }

    @Test
    fun notificationPromptOpensTheAppNotificationSettings() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch()
        assertTrue(shown(R.id.home_notification_prompt))
        click(R.id.home_notification_settings)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", nextStarted().action)
        assertFalse(shown(R.id.home_notification_prompt))
    }

    @Test
    fun connectWithoutNetworkShowsTheNetworkDialog() {
        launch()
        // Switched off after launch, so only the connect click sees no network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        click(R.id.home_connect)
        assertTrue(shown(R.id.home_network_dialog))
        assertEquals(ConnectionState.Disconnected, status())
        click(R.id.home_network_ok)
        assertFalse(shown(R.id.home_network_dialog))
    }

    @Test
    fun forcedUpdateThatCannotBeOpenedSaysSoAndStaysAfterCancel() {
        // Sets up a forced update with a market link; the version check then logs has_update=true.
        AppGraph.remoteConfig().configStore.setDefaults(
            mapOf("update_config" to """{"latest_version_code":2000,"latest_version_name":"2.0","force_enabled":true,"url":"market://details?id=x"}"""),
        )
        // With checkActivities on, starting an intent that no activity can handle throws, so
        // opening the link fails.
        shadowOf(app).checkActivities(true)
        launch()
        assertTrue(events().any { it == "event version_check {has_update=true}" })
        assertTrue(text(R.id.home_update_text).startsWith("Version 2.0 is available."))
        click(R.id.home_update_now)
        settle { shown(R.id.home_message) }
        assertEquals("Unable to open update link", text(R.id.home_message))
        click(R.id.home_update_cancel)
        assertTrue(events().any { it.startsWith("event upgrade_cancel") })
        // A forced update keeps its prompt after cancel.
        assertTrue(shown(R.id.home_update))
    }

    @Test
    fun theServerButtonOpensTheServerList() {
        launch()
        click(R.id.home_server)
        assertEquals(LocationActivity::class.java.name, nextStarted().component!!.className)
    }
}
