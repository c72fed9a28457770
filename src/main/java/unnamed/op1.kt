package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Process
import android.widget.RemoteViews

/**
 * Notification builder over [Notification.Builder]. The short names are PushRecallManager's, the
 * long ones SecureVpnService's (NotificationBuilder); both read and write the same fields.
 */
open class op1(@JvmField val context: Context, @JvmField val channelId: String) {
    /** Carries icon, defaults and flags into [build]. */
    @JvmField
    val notification: Notification = Notification()

    @JvmField
    var contentTitle: CharSequence? = null

    @JvmField
    var contentText: CharSequence? = null

    @JvmField
    var priority: Int = 0

    @JvmField
    var style: qp1? = null

    /** Actions, in order. */
    @JvmField
    val b: ArrayList<kp1> = ArrayList()

    /** Content intent. */
    @JvmField
    var g: PendingIntent? = null

    /** Category. */
    @JvmField
    var m: String? = null

    /** Lock-screen visibility. */
    @JvmField
    var o: Int = 0

    /** Custom content, big-content and heads-up views. */
    @JvmField
    var p: RemoteViews? = null

    @JvmField
    var q: RemoteViews? = null

    @JvmField
    var r: RemoteViews? = null

    val u: Notification get() = notification

    var e: CharSequence?
        get() = contentTitle
        set(value) {
            contentTitle = value
        }

    var f: CharSequence?
        get() = contentText
        set(value) {
            contentText = value
        }

    var i: Int
        get() = priority
        set(value) {
            priority = value
        }

    fun e(style: qp1): op1 {
        this.style = style
        return this
    }

    /** Sets [flag] on the notification's flags. */
    fun c(flag: Int) {
        notification.flags = notification.flags or flag
    }

    fun addFlag(flag: Int) = c(flag)

    fun a(): Notification = build()

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(g)
            .setCategory(m)
            .setVisibility(o)
            .setWhen(notification.`when`)
            .setPriority(priority)
            .setDefaults(notification.defaults)
        if (notification.icon != 0) builder.setSmallIcon(notification.icon)
        style?.let { builder.setStyle(it.toStyle()) }
        p?.let { builder.setCustomContentView(it) }
        q?.let { builder.setCustomBigContentView(it) }
        r?.let { builder.setCustomHeadsUpContentView(it) }
        for (action in b) builder.addAction(action.toAction())
        val built = builder.build()
        built.flags = built.flags or notification.flags
        built.defaults = notification.defaults
        return built
    }

    companion object {
        private const val MAX_LENGTH = 5 * 1024

        /** Cuts an over-long text to 5120 characters. */
        @JvmStatic
        fun b(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text

        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? = b(text)
    }
}

/** A notification button: icon, title and the intent it fires. */
class kp1(@JvmField val icon: Int, @JvmField val title: CharSequence?, @JvmField val intent: PendingIntent?) {
    @Suppress("DEPRECATION")
    fun toAction(): Notification.Action = Notification.Action.Builder(icon, title, intent).build()
}

/** The decorated custom-view style: the system frame around the custom layout. */
class qp1 {
    fun toStyle(): Notification.Style = Notification.DecoratedCustomViewStyle()
}

/** The app's view of the notification manager. */
class wp1(context: Context) {
    @JvmField
    val b: NotificationManager = checkNotNull(context.getSystemService(NotificationManager::class.java)) { "No notification service" }

    init {
        Reminder.context = context.applicationContext ?: context
    }

    /** Posts [notification] under [id]. */
    fun a(id: Int, notification: Notification) {
        b.notify(null, id, notification)
    }
}

/** Permission checks. */
object jg3 {
    /** PackageManager.PERMISSION_GRANTED (0) when this process holds [permission]. */
    @JvmStatic
    fun m(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
