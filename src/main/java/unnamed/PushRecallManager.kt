/*
 * Serves two roles, chosen by the constructor. Built from the application, it rate-limits reminder
 * notifications with per-day counts in SharedPreferences, posts them, and turns a tapped
 * notification's action extra into a VpnAction published through a MutableStateFlow. Built from a
 * thread, it keeps a set of listener holders and a queue of event tasks that drainQueue runs in
 * order, and shutdown releases every holder. The untyped fields hold different objects in each
 * role, and every method casts them to the types its role stores, so methods of one role cannot
 * run on an object built for the other.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.RemoteViews
import com.garvira.vpn.MainActivity
import com.garvira.vpn.R
import com.garvira.vpn.SecureVpnApplication
import java.time.LocalDate
import java.util.ArrayDeque
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.flow.MutableStateFlow

public class PushRecallManager {
   /**
    * Set to true by shutdown under lock; once it is true, register adds no more holders.
    */
   public var expiryCheckPending: Boolean = false

   /**
    * The owning Thread in the listener role, compared by the debug assertions; the
    * SecureVpnApplication in the reminder role.
    */
   public val mainThread: Any
   /**
    * A CopyOnWriteArraySet of ListenerHolder in the listener role; the push_recall
    * SharedPreferences in the reminder role.
    */
   public val prefs: Any
   /**
    * The optional IterationFinishedEvent in the listener role; the Analytics that receives click
    * and show events in the reminder role.
    */
   public val listener: Any?
   public val runQueue: Any
   /**
    * Tasks waiting for drainQueue in the listener role; the MutableStateFlow of the last tapped
    * VpnAction in the reminder role.
    */
   public val pendingQueue: Any
   /**
    * The monitor shared by register and shutdown, or a ConsumableStateFlow wrapping pendingQueue.
    */
   public val lock: Any
   /**
    * A handler only when looper, handlerFactory and iterationFinished are all non-null, otherwise
    * null; the AppRemoteConfig in the reminder role.
    */
   public val handler: Any?

   public var debugChecks: Boolean = false

   constructor(
      listeners: CopyOnWriteArraySet<ListenerHolder>,
      looper: Looper?,
      thread: Thread,
      handlerFactory: HandlerFactory?,
      iterationFinished: IterationFinishedEvent?,
      debugChecks: Boolean,
   ) {
      this.mainThread = thread
      this.prefs = listeners
      this.listener = iterationFinished
      this.lock = Any()
      this.runQueue = ArrayDeque<Any>()
      this.pendingQueue = ArrayDeque<Any>()
      this.handler = if (looper != null && handlerFactory != null && iterationFinished != null) {
         // The handler gets a ListenerSetCallback bound to this object; drainQueue sends it the
         // what-1 message.
         handlerFactory.createHandler(looper, ListenerSetCallback(0, this))
      } else {
         null
      }
      this.debugChecks = debugChecks
   }

   /**
    * Thread-only form: an empty listener set, no handler or callback, and debug checks switched
    * on.
    */
   constructor(thread: Thread) : this(CopyOnWriteArraySet(), null, thread, null, null, true)

   constructor(application: SecureVpnApplication, remoteConfig: AppRemoteConfig, analytics: Analytics) {
      this.mainThread = application
      this.handler = remoteConfig
      this.listener = analytics
      this.prefs = application.getSharedPreferences("push_recall", Context.MODE_PRIVATE)
      // runQueue holds the NotificationPoster that postNotification uses to post.
      this.runQueue = NotificationPoster(application)
      // Starts as null; handleAction sets it only while it is still null.
      this.pendingQueue = MutableStateFlow<Any?>(null)
      this.lock = ConsumableStateFlow(pendingQueue as MutableStateFlow<Any?>)
   }

   // Allowed once the minimum interval has passed and fewer than three were shown today.
   fun canShow(countKey: String, lastShownKey: String, minIntervalSec: Long): Boolean {
      val now = System.currentTimeMillis()
      val prefs = prefs as SharedPreferences
      // The stored time is wall-clock time, like now, so it still holds after a reboot. With
      // minIntervalSec 3, at least 3000 ms must have passed.
      return now - prefs.getLong(lastShownKey, 0) >= minIntervalSec * 1000 && prefs.getInt("$countKey:${LocalDate.now()}", 0) < 3
   }

   fun recordShown(
      countKey: String,
      lastShownKey: String,
   ) {
      // The key joins countKey and today's LocalDate, the same key canShow reads, so each local
      // day starts again from zero.
      val day = "$countKey:${LocalDate.now()}"
      val prefs = prefs as SharedPreferences
      // With a stored count of 2 this writes 3, after which canShow returns false for the rest of
      // that day; the count and the time go in one edit.
      prefs
         .edit()
         .putInt(
            day,
            prefs.getInt(day, 0) + 1,
         ).putLong(lastShownKey, System.currentTimeMillis())
         .apply()
   }

   fun onStateChanged(
      state: ConnectionState,
      remaining: Long,
      isMetered: Boolean,
      ) {
      // A reminder is shown only when the state is Connected, the connection is not metered,
      // remaining and ActivityCallbacks.startedCount are both zero or less, and 3 seconds have
      // passed since the last one.
      if (isMetered ||state != ConnectionState.Connected ||remaining > 0 || ActivityCallbacks.startedCount > 0 ||
         !canShow("expired_count", "expired_last_shown", 3)
      ) {
         return
      }
      // recordShown runs even when postNotification skipped the post or caught a failure, because
      // both return normally, so those attempts also count toward the daily limit.
      postNotification(ExpiredReminder.INSTANCE, emptyMap())
      recordShown("expired_count", "expired_last_shown")
   }

   /**
    * Reads the action extra that postNotification put on the notification's intent; a missing or
    * unknown value does nothing. A known action logs a click event and is then offered with
    * compareAndSet(null, action), so while an earlier action is still waiting in the flow the new
    * one is dropped.
    */
   fun handleAction(intent: Intent?) {
      val action: VpnAction? = when(intent?.getStringExtra("com.garvira.vpn.extra.PUSH_ACTION")) {
         "connect" -> VpnAction.Connect
         "add_time" -> VpnAction.AddTime
         "watch_reconnect" -> VpnAction.WatchAndReconnect
         else -> null
      }

      if (action != null) {
         // The event is chosen by ordinal, so reordering the VpnAction values changes which event is
         // logged.
         val event: String = when(action.ordinal) {
            0 -> "notify_warning_click"
            1 -> "notify_expire_click"
            2 -> "user_present_recall_click"
            else -> {
               ProxyLogger.throwNoWhenBranchMatched()
               return
            }
         }

         (listener as Analytics).logEvent(event, emptyMap())
         (pendingQueue as MutableStateFlow<Any?>).compareAndSet(null, action)
      }
   }

   /**
    * Posts the reminder as a high-priority notification whose layout, body and button open
    * MainActivity with the reminder's action extra, then logs a show event with params. Nothing is
    * posted when POST_NOTIFICATIONS is denied on API 33 and above or when the app's notifications
    * are turned off.
    */
   fun postNotification(reminder: Reminder, params: Map<String, Any?>) {
      val notifications = runQueue as NotificationPoster
      val application: Context = mainThread as SecureVpnApplication
      if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            application.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
            PackageManager.PERMISSION_GRANTED) &&
         notifications.manager.areNotificationsEnabled()) {
         // The channel is created again on every post; for an id that already exists the platform
         // keeps most of the earlier settings, so sound and vibration changes here do not reach a
         // channel that is already installed.
         val channel = NotificationChannel("vpn_push_recall_v2", "VPN reminders", NotificationManager.IMPORTANCE_HIGH)
         channel.setDescription("VPN time and security reminders")
         channel.enableVibration(true)
         // The pattern alternates off and on times in milliseconds: wait 0, vibrate 250, pause
         // 160, vibrate 250.
         channel.setVibrationPattern(longArrayOf(0L, 250L, 160L, 250L))
         channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
         channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder()
               .setUsage(AudioAttributes.USAGE_NOTIFICATION)
               .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
               .build(),
         )
         channel.setShowBadge(true)
         application.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
         val action = reminder.actionExtra
         val buttonText = reminder.buttonText
         val text = reminder.text
         val title = reminder.title
         val requestCode = reminder.requestCode
         val intent = Intent(application, MainActivity::class.java)
         // NEW_TASK is required when starting an activity from a non-activity context; CLEAR_TOP
         // with SINGLE_TOP delivers the intent to a running MainActivity on top instead of
         // creating a new instance.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
         intent.putExtra("com.garvira.vpn.extra.PUSH_ACTION", action)
         // PendingIntents are matched on request code and intent, not on extras, so reminders that
         // share a requestCode share one PendingIntent; FLAG_UPDATE_CURRENT then puts in the
         // newest action extra.
         val contentIntent: PendingIntent = PendingIntent.getActivity(
            application,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
         )
         // The same RemoteViews serve the collapsed, expanded and heads-up layouts, and the whole
         // root uses the same intent as the button.
         val views = RemoteViews(application.packageName, R.layout.notification_reminder)
         views.setImageViewResource(R.id.reminder_icon, reminder.icon)
         views.setTextViewText(R.id.reminder_title, title)
         views.setTextViewText(R.id.reminder_text, text)
         views.setTextViewText(R.id.reminder_button, buttonText)
         views.setOnClickPendingIntent(R.id.reminder_root, contentIntent)

         val builder = NotificationBuilder(application, "vpn_push_recall_v2")
         val notification: Notification = builder.notification
         notification.icon = R.drawable.ic_reminder
         builder.contentTitle = NotificationBuilder.limitLength(title)
         builder.contentText = NotificationBuilder.limitLength(text)
         builder.setStyle(DecoratedCustomViewStyle())
         builder.contentView = views
         builder.bigContentView = views
         builder.headsUpContentView = views
         builder.contentIntent = contentIntent
         builder.addFlag(Notification.FLAG_AUTO_CANCEL)
         builder.priority = Notification.PRIORITY_HIGH
         builder.category = Notification.CATEGORY_REMINDER
         builder.visibility = Notification.VISIBILITY_PUBLIC
         // All default sound, vibration and light behaviour, and lights shown.
         notification.defaults = Notification.DEFAULT_ALL
         notification.flags = Notification.FLAG_SHOW_LIGHTS or notification.flags

         // The button carries the same contentIntent, so tapping the button or the body has the
         // same effect.
         val button = NotificationAction(R.drawable.ic_reminder, buttonText, contentIntent)
         builder.actions.add(button)
         // An exception from post is caught and logged, and in that case no show event is logged.
         val result = runCatching { notifications.post(reminder.notificationId, builder.build()) }
         val error = result.exceptionOrNull()
         if (error != null) {
            Log.w("PushRecallManager", "Notification post failed: ${reminder.logName}", error)
         } else {
            // Only the quota warning, expired and recall reminders map to show events; any other
            // reminder goes to throwNoWhenBranchMatched.
            val event: String
            if (reminder == QuotaWarningReminder.INSTANCE) {
               event = "notify_warning_show"
            } else if (reminder == ExpiredReminder.INSTANCE) {
               event = "notify_expire_show"
            } else {
               if (reminder != RecallReminder.INSTANCE) {
                  ProxyLogger.throwNoWhenBranchMatched()
                  return
               }
               event = "user_present_recall_show"
            }

            (listener as Analytics).logEvent(event, params)
         }
      } else {
         Log.w("PushRecallManager", "Notification skipped: permission or app notifications disabled")
      }
   }

   /**
    * Adds a holder for callback unless shutdown has already set the flag. Because the check and
    * the add happen under lock, a holder added before the flag is set is still released by
    * shutdown's loop. Unlike the other listener methods, this one has no thread assertion.
    */
   fun register(callback: Any) {
      synchronized(lock) {
         if (!expiryCheckPending) {
            (prefs as CopyOnWriteArraySet<ListenerHolder>).add(ListenerHolder(callback))
         }
      }
   }

   /**
    * Removes every holder whose listener equals callback, marking it released and first delivering
    * any pending iteration-finished result. Removing inside the loop works because
    * CopyOnWriteArraySet iterates over a snapshot.
    */
   fun unregister(callback: Any) {
      if (debugChecks) {
         Assertions.checkState(Thread.currentThread() === mainThread as Thread)
      }

      val listeners = prefs as CopyOnWriteArraySet<ListenerHolder>
      for (holder in listeners) {
         if (holder.listener == callback) {
            val finished = listener as IterationFinishedEvent?
            holder.released = true
            // The flag is cleared first, so a holder's pending result is delivered at most
            // once.
            if (finished != null && holder.needsIterationFinished) {
               holder.needsIterationFinished = false
               finished.invoke(holder.listener, holder.flags.build())
            }

            listeners.remove(holder)
         }
      }
   }

   /**
    * Copies the current holders, so listeners added or removed after this call do not change who
    * receives this event; the task waits in pendingQueue until drainQueue runs it.
    */
   fun enqueue(eventId: Int, event: ListenerEvent) {
      if (debugChecks) {
         Assertions.checkState(Thread.currentThread() === mainThread as Thread)
      }

      val snapshot = CopyOnWriteArraySet(prefs as CopyOnWriteArraySet<ListenerHolder>)
      (pendingQueue as ArrayDeque<Any>).add(ListenerEventTask(eventId, 1, snapshot, event))
   }

   fun drainQueue() {
      if (debugChecks) {
         Assertions.checkState(Thread.currentThread() === mainThread as Thread)
      }

      val pending = pendingQueue as ArrayDeque<Any>
      if (!pending.isEmpty()) {
         // When a callback exists, a what-1 message goes to the front of the handler's queue
         // unless one is already waiting, so at most one is queued at a time.
         if ((listener as IterationFinishedEvent?) != null) {
            val wrapper = handler as HandlerWrapper
            val messageHandler: Handler = wrapper.handler
            if (!messageHandler.hasMessages(1)) {
               // The pooled holder only wraps the send and goes back to the pool right after it.
               val pooled: MessageHolder = HandlerWrapper.obtainMessageHolder()
               val message: Message = messageHandler.obtainMessage(1)
               pooled.message = message
               messageHandler.sendMessageAtFrontOfQueue(message)
               pooled.message = null
               HandlerWrapper.recycleMessageHolder(pooled)
            }
         }

         val queue = runQueue as ArrayDeque<Any>
         val wasEmpty: Boolean = queue.isEmpty()
         queue.addAll(pending)
         pending.clear()
         // Only the outermost call runs the queue, so nested calls keep the order.
         if (wasEmpty) {
            while (!queue.isEmpty()) {
               (queue.peekFirst() as Runnable).run()
               // The task is removed only after it has run, so the queue stays non-empty while it
               // runs; a nested drainQueue then sees wasEmpty as false and only appends its tasks.
               queue.removeFirst()
            }
         }
      }
   }

   /**
    * Sets the flag under lock so later register calls are refused, then releases every holder,
    * delivering pending iteration-finished results, and empties the set. Tasks already in
    * pendingQueue or runQueue are left as they are.
    */
   fun shutdown() {
      if (debugChecks) {
         Assertions.checkState(Thread.currentThread() === mainThread as Thread)
      }

      synchronized(lock) {
         this.expiryCheckPending = true
      }

      val listeners = prefs as CopyOnWriteArraySet<ListenerHolder>
      for (holder in listeners) {
         val finished = listener as IterationFinishedEvent?
         holder.released = true
         if (finished != null && holder.needsIterationFinished) {
            holder.needsIterationFinished = false
            finished.invoke(holder.listener, holder.flags.build())
         }
      }

      listeners.clear()
   }
}
