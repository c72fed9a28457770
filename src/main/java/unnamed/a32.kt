package unnamed

import android.content.Context
import com.garvira.vpn.R

/** The action a reminder's tap hands to MainActivity (PushRecallManager.handleAction). */
enum class w22(@JvmField val extra: String) {
    Connect("connect"),
    AddTime("add_time"),
    WatchAndReconnect("watch_reconnect"),
}

/**
 * One reminder notification: [a] title, [b] text, [c] button text (string resources, read through
 * the application context), [d] icon, [e] the PUSH_ACTION extra, [f] the PendingIntent request
 * code, [g] the notification id, [h] a name for the log.
 */
abstract class a32(
    private val titleRes: Int,
    private val textRes: Int,
    private val buttonRes: Int,
    @JvmField val d: Int,
    action: w22,
    @JvmField val f: Int,
    @JvmField val g: Int,
    @JvmField val h: String,
) {
    @JvmField
    val e: String = action.extra

    val a: CharSequence get() = text(titleRes)
    val b: CharSequence get() = text(textRes)
    val c: CharSequence get() = text(buttonRes)

    private fun text(id: Int): CharSequence =
        (context ?: throw IllegalStateException("Reminder texts need the application context (wp1)")).getText(id)

    override fun toString(): String = h

    companion object {
        /** Set by [wp1], which every notifying PushRecallManager builds from the application. */
        @Volatile
        @JvmStatic
        var context: Context? = null
    }
}

/** The expired-time reminder: shown when a connected session ends with no time left. */
class x22 private constructor() : a32(
    R.string.push_expire_title, R.string.push_expire_text, R.string.push_expire_button,
    R.drawable.ic_reminder, w22.AddTime, 102, 2102, "expire",
) {
    companion object {
        @JvmField
        val i = x22()
    }
}

/** The recall reminder the user-present receiver posts. */
class y22 private constructor() : a32(
    R.string.push_recall_title, R.string.push_recall_text, R.string.push_recall_button,
    R.drawable.ic_reminder, w22.WatchAndReconnect, 103, 2103, "user_present_recall",
) {
    companion object {
        @JvmField
        val i = y22()
    }
}

/** The quota warning the session ticker posts shortly before the time runs out. */
class z22 private constructor() : a32(
    R.string.push_warning_title, R.string.push_warning_text, R.string.push_warning_button,
    R.drawable.ic_reminder, w22.Connect, 101, 2101, "warning",
) {
    companion object {
        @JvmField
        val i = z22()
    }
}
