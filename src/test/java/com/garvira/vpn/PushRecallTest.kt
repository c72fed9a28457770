/*
 * Checks the push reminders posted by AppGraph.pushRecallManager: their channel, layout and texts,
 * and the permission and app-switch gates. It also covers the per-day limit and minimum interval,
 * when the expired and user-present reminders post, and where a tap leads. The last test shows how
 * analytics events and error reports reach the log.
 */
package com.garvira.vpn

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import unnamed.AppGraph
import unnamed.ConnectionState
import unnamed.ExpiredReminder
import unnamed.QuotaWarningReminder

@RunWith(RobolectricTestRunner::class)
class PushRecallTest {
    @get:Rule
    val freshApp = FreshApp()

    private val app = RuntimeEnvironment.getApplication() as SecureVpnApplication
    private val manager get() = AppGraph.pushRecallManager
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    private val posted get() = shadowOf(notifications)

    private fun log(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Before
    fun grantNotifications() {
        // Granted before each test; the permission test revokes it itself.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun warningReminderShowsItsLayoutOnItsChannelAndIsLogged() {
        manager.postNotification(QuotaWarningReminder.INSTANCE, mapOf("remaining_sec" to 120L))

        val channel = notifications.getNotificationChannel("vpn_push_recall_v2")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // Each reminder has its own notification id: 2101 for the warning, 2102 for expired, 2103
        // for user present.
        val notification = posted.getNotification(2101)
        assertEquals("vpn_push_recall_v2", notification.channelId)
        assertEquals(R.layout.notification_reminder, notification.contentView.layoutId)
        // The RemoteViews are inflated into a throwaway parent so their texts can be read.
        val view = notification.contentView.apply(app, FrameLayout(app))
        val texts = listOf(R.id.reminder_title, R.id.reminder_text, R.id.reminder_button).map { view.findViewById<TextView>(it)!!.text.toString() }
        assertEquals(listOf(R.string.push_warning_title, R.string.push_warning_text, R.string.push_warning_button).map(app::getString), texts)
        assertTrue("event notify_warning_show {remaining_sec=120}" in log("Analytics"))
    }

    @Test
    fun noReminderWithoutPermissionOrWithAppNotificationsOff() {
        // Both gates are tried: first without the permission, then with it but with notifications
        // switched off.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        manager.postNotification(ExpiredReminder.INSTANCE, emptyMap())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        posted.setNotificationsEnabled(false)
        manager.postNotification(ExpiredReminder.INSTANCE, emptyMap())

        assertEquals(0, posted.size())
        assertFalse(log("Analytics").any { it.startsWith("event notify_expire_show") })
    }

    @Test
    fun threeRemindersADayEachAfterTheMinimumInterval() {
        // A pair that was never recorded may show, even with an interval of 60.
        assertTrue("never shown", manager.canShow("a_count", "a_last", 60))
        repeat(3) {
            assertTrue(manager.canShow("b_count", "b_last", 0))
            manager.recordShown("b_count", "b_last")
        }
        // Three recorded shows reach the day's limit, even with no interval.
        assertFalse("fourth today", manager.canShow("b_count", "b_last", 0))
        // Pairs a fresh count with b_last: the interval is measured from b_last's recent show, so
        // 60 blocks it.
        assertFalse("inside the interval", manager.canShow("a_count", "b_last", 60))
        // Moves the clock 10 days on, so c_last is recorded far from boot.
        ShadowSystemClock.advanceBy(Duration.ofDays(10))
        manager.recordShown("c_count", "c_last")
        ShadowPausedSystemClock.reset() // a reboot: time since boot starts again
        // Time since boot is now below c_last, yet canShow still allows the show.
        assertTrue("after a reboot", manager.canShow("c_count", "c_last", 0))
    }

    @Test
    fun connectedSessionEndingWithNoTimeLeftPostsTheExpiredReminderOnlyInTheBackground() {
        val vpn = AppGraph.vpnRepository
        // Forces a connected session with 0 seconds left and then ends it, which is the expiry
        // case.
        val endSession = {
            vpn.state.value = vpn.state.value.copy(status = ConnectionState.Connected, remainingSeconds = 0)
            vpn.disconnect(false)
        }
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        endSession()
        assertEquals("app in the foreground", 0, posted.size())

        // Stopping the only activity puts the app in the background for the second ending.
        screen.stop()
        endSession()
        assertNotNull(posted.getNotification(2102))
        assertTrue("event notify_expire_show {}" in log("Analytics"))
    }

    @Test
    fun unlockingTheDevicePostsTheRecallReminderOncePerInterval() {
        // Two unlocks in a row; the second falls inside the interval and posts nothing.
        repeat(2) {
            app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertNotNull(posted.getNotification(2103))
        assertEquals(1, posted.size())
        assertEquals(1, log("Analytics").count { it.startsWith("event user_present_recall_show") })
    }

    @Test
    fun tapOpensMainActivityWhichTakesThePushAction() {
        manager.postNotification(QuotaWarningReminder.INSTANCE, emptyMap())
        // The tap's PendingIntent is unwrapped to the Intent it would start.
        val tap = shadowOf(posted.getNotification(2101).contentIntent).savedIntent

        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Opening MainActivity with that intent acts on its push action and logs the click.
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertTrue("event notify_warning_click {}" in log("Analytics"))
    }

    @Test
    fun eventsAndErrorReportsReachTheLogWithTheirParameters() {
        AppGraph.analyticsReporter.report("change_server", mapOf("to_country" to "DE", "from_country" to "FR"))
        val error = IllegalStateException("boom")
        AppGraph.crashReporter.report(error, mapOf("operation" to "vpn_stop_service_action"))

        // Parameters print sorted by key: to_country was passed first, but from_country comes
        // first.
        assertTrue("event change_server {from_country=FR, to_country=DE}" in log("Analytics"))
        val report = ShadowLog.getLogsForTag("ErrorReporter").single()
        assertTrue(report.msg, report.msg.contains("boom {operation=vpn_stop_service_action}"))
        // The reported exception is logged as the throwable itself.
        assertEquals(error, report.throwable)
    }
}
