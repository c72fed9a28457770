/*
 * Describes three fixed reminder notifications as singletons built on one abstract base. Each
 * subclass passes its string resources, icon, tap action, request code, notification id and log
 * name to Reminder. The texts are not stored: they are looked up from the shared companion context
 * every time they are read. That context must be set before any title, text or button text is
 * read, or the read throws.
 */
package unnamed

import android.content.Context
import com.garvira.vpn.R

/** The action a reminder's tap hands to MainActivity (PushRecallManager.handleAction). */
enum class VpnAction(@JvmField val extra: String) {
    /**
     * Each constant carries the extra string that a Reminder copies into its actionExtra, so
     * renaming an extra changes what every reminder using that action sends.
     */
    Connect("connect"),
    AddTime("add_time"),
    WatchAndReconnect("watch_reconnect"),
}

/**
 * One reminder notification: [title], [text], [buttonText] (string resources, read through the
 * application context), [icon], [actionExtra] the PUSH_ACTION extra, [requestCode] the
 * PendingIntent request code, [notificationId] the notification id, [logName] a name for the log.
 */
abstract class Reminder(
    private val titleRes: Int,
    private val textRes: Int,
    private val buttonRes: Int,
    @JvmField val icon: Int,
    action: VpnAction,
    @JvmField val requestCode: Int,
    @JvmField val notificationId: Int,
    @JvmField val logName: String,
) {
    /**
     * Only the string is kept, not the enum, so the reminder holds exactly the value sent as the
     * intent extra.
     */
    @JvmField
    val actionExtra: String = action.extra

    /**
     * A getter rather than a stored value, so singletons created before the companion context is
     * set still read their texts once it is.
     */
    val title: CharSequence get() = resourceText(titleRes)
    val text: CharSequence get() = resourceText(textRes)
    val buttonText: CharSequence get() = resourceText(buttonRes)

    /**
     * A null context raises IllegalStateException instead of falling back to some default text.
     */
    private fun resourceText(id: Int): CharSequence =
        (context ?: throw IllegalStateException("Reminder texts need the application context (NotificationPoster)")).getText(id)

    /**
     * A reminder logs as its log name, for example "expire".
     */
    override fun toString(): String = logName

    /**
     * The Volatile field makes a context written on one thread visible to readers on other
     * threads.
     */
    companion object {
        /** Set by [NotificationPoster], which every notifying PushRecallManager builds from the application. */
        @Volatile
        @JvmStatic
        var context: Context? = null
    }
}

/** The expired-time reminder: shown when a connected session ends with no time left. */
class ExpiredReminder private constructor() : Reminder(
    R.string.push_expire_title, R.string.push_expire_text, R.string.push_expire_button,
    R.drawable.ic_reminder, VpnAction.AddTime, 102, 2102, "expire",
) {
    /**
     * The private constructor plus INSTANCE gives one object per reminder; the three reminders use
     * distinct codes (101/2101, 102/2102, 103/2103), so none shares a request code or notification
     * id with another.
     */
    companion object {
        @JvmField
        val INSTANCE = ExpiredReminder()
    }
}

/** The recall reminder the user-present receiver posts. */
class RecallReminder private constructor() : Reminder(
    R.string.push_recall_title, R.string.push_recall_text, R.string.push_recall_button,
    R.drawable.ic_reminder, VpnAction.WatchAndReconnect, 103, 2103, "user_present_recall",
) {
    companion object {
        @JvmField
        val INSTANCE = RecallReminder()
    }
}

/** The quota warning the session ticker posts shortly before the time runs out. */
class QuotaWarningReminder private constructor() : Reminder(
    R.string.push_warning_title, R.string.push_warning_text, R.string.push_warning_button,
    R.drawable.ic_reminder, VpnAction.Connect, 101, 2101, "warning",
) {
    companion object {
        @JvmField
        val INSTANCE = QuotaWarningReminder()
    }
}
