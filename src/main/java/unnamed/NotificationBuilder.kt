/*
 * Collects a notification's fields in plain properties and turns them into a platform Notification
 * in one build call, where the small icon, post time, defaults and flags come from the helper
 * notification object. NotificationAction and DecoratedCustomViewStyle each convert to their
 * platform type only when build runs. NotificationPoster posts finished notifications by id
 * through the system NotificationManager.
 */
package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews

/** Notification builder over [Notification.Builder], for PushRecallManager and SecureVpnService. */
class NotificationBuilder(@JvmField val context: Context, @JvmField val channelId: String) {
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
    var style: DecoratedCustomViewStyle? = null

    /** Actions, in order. */
    @JvmField
    val actions: ArrayList<NotificationAction> = ArrayList()

    @JvmField
    var contentIntent: PendingIntent? = null

    @JvmField
    var category: String? = null

    /** Lock-screen visibility. */
    @JvmField
    var visibility: Int = 0

    /** Custom content, big-content and heads-up views. */
    @JvmField
    var contentView: RemoteViews? = null

    @JvmField
    var bigContentView: RemoteViews? = null

    @JvmField
    var headsUpContentView: RemoteViews? = null

    /**
     * Returns this so calls can be chained; the style becomes a platform style only in build.
     */
    fun setStyle(style: DecoratedCustomViewStyle): NotificationBuilder {
        this.style = style
        return this
    }

    /** Sets [flag] on the notification's flags. */
    fun addFlag(flag: Int) {
        // Bits already set stay set, so flags add up across calls until build merges them.
        notification.flags = notification.flags or flag
    }

    @Suppress("DEPRECATION")
    fun build(): Notification {
        val builder = Notification.Builder(context, channelId)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setCategory(category)
            .setVisibility(visibility)
            .setWhen(notification.`when`)
            .setPriority(priority)
            .setDefaults(notification.defaults)
        // Zero counts as no icon, so the builder's small icon is then left unset.
        if (notification.icon != 0) builder.setSmallIcon(notification.icon)
        style?.let { builder.setStyle(it.toStyle()) }
        contentView?.let { builder.setCustomContentView(it) }
        bigContentView?.let { builder.setCustomBigContentView(it) }
        headsUpContentView?.let { builder.setCustomHeadsUpContentView(it) }
        for (action in actions) builder.addAction(action.toAction())
        val built = builder.build()
        // ORed after build, so flags the platform builder set itself are kept and the addFlag bits
        // are added on top.
        built.flags = built.flags or notification.flags
        built.defaults = notification.defaults
        return built
    }

    companion object {
        /**
         * limitLength example: a 6000-character text comes back as its first 5120 characters,
         * while null and texts of up to 5120 characters pass through as the same object.
         */
        private const val MAX_LENGTH = 5 * 1024

        /** Cuts an over-long text to 5120 characters. */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > MAX_LENGTH) text.subSequence(0, MAX_LENGTH) else text
    }
}

/** A notification button: icon, title and the intent it fires. */
class NotificationAction(@JvmField val icon: Int, @JvmField val title: CharSequence?, @JvmField val intent: PendingIntent?) {
    @Suppress("DEPRECATION")
    fun toAction(): Notification.Action = Notification.Action.Builder(icon, title, intent).build()
}

/** The decorated custom-view style: the system frame around the custom layout. */
class DecoratedCustomViewStyle {
    fun toStyle(): Notification.Style = Notification.DecoratedCustomViewStyle()
}

/** The app's view of the notification manager. */
class NotificationPoster(context: Context) {
    /**
     * checkNotNull throws IllegalStateException with the given message when the system has no
     * notification service.
     */
    @JvmField
    val manager: NotificationManager = checkNotNull(context.getSystemService(NotificationManager::class.java)) { "No notification service" }

    init {
        // Stores the application context in Reminder.context, or this context when
        // applicationContext is null.
        Reminder.context = context.applicationContext ?: context
    }

    /** Posts [notification] under [id]. */
    fun post(id: Int, notification: Notification) {
        // With a null tag a notification is keyed by id alone, so posting the same id again
        // replaces the earlier one.
        manager.notify(null, id, notification)
    }
}
