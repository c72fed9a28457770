/*
 * Adapts remote-config task callbacks and one broadcast to the app. Each class dispatches on an
 * integer kind, casts its target to the type that kind expects, and throws IllegalStateException
 * for a kind it does not handle. On success, the region rules are refreshed and then an event is
 * logged. Failures go to the error reporter, and completion lets attribution decide. The unlock
 * receiver asks pushRecallManager's rate limit before posting the recall reminder and records the
 * showing only after posting it.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * What runs once the remote config has been fetched and activated (kind 5): the region rules are
 * read again and the fetch is logged.
 */
class RemoteConfigCallback(val kind: Int, val remoteConfig: AppRemoteConfig) {
    /**
     * Only a Boolean true logs activated=true; null or any other result logs false. The region
     * rules are reread before the event is logged.
     */
    fun onFetched(result: Any?) {
        AppGraph.networkModule.refreshRegionRules()
        remoteConfig.analytics.logEvent("remote_config_fetched", mapOf("activated" to (result == true)))
    }
}

/**
 * The remote-config task listeners the app registers. Kind 8: on success, runs its
 * RemoteConfigCallback. Kind 9: on failure, reports the error through the AppRemoteConfig's
 * reporter (the defaults stay). Kind 1: on completion either way, the AppsFlyerAttribution makes
 * its decision from what is now in the config.
 */
class ListenerAdapter(val kind: Int, val target: Any) :
    FetchTask.SuccessListener, FetchTask.FailureListener, FetchTask.CompleteListener {

    override fun onSuccess(result: Any?) {
        when (kind) {
            // A target of another type fails with ClassCastException at this cast.
            8 -> (target as RemoteConfigCallback).onFetched(result)
            else -> throw IllegalStateException("listener kind $kind takes no success result")
        }
    }

    override fun onFailure(exception: Exception) {
        when (kind) {
            9 -> (target as AppRemoteConfig).errorReporter.report(exception, mapOf("operation" to "remote_config_fetch"))
            else -> throw IllegalStateException("listener kind $kind takes no failure")
        }
    }

    override fun onComplete(task: FetchTask) {
        when (kind) {
            // Completion fires after success and after failure alike, so the decision runs whether
            // or not the fetch worked.
            1 -> (target as AppsFlyerAttribution).decide()
            else -> throw IllegalStateException("listener kind $kind takes no completion")
        }
    }
}

/**
 * The app's broadcast receivers. Kind 1 listens for the user unlocking the device and posts the
 * recall reminder, at most once every `user_present_recall_interval_minutes` (and three a day).
 */
class BroadcastReceiverHolder(val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            // For kind 1, any other action is silently ignored; only an unknown kind throws.
            1 -> if (intent.action == Intent.ACTION_USER_PRESENT) onUserPresent()
            else -> throw IllegalStateException("unknown receiver kind $kind")
        }
    }

    private fun onUserPresent() {
        val manager = AppGraph.pushRecallManager
        // The config value is in minutes; for example, 30 becomes 1800 seconds for canShow.
        val intervalSeconds = AppGraph.remoteConfig().getLongValue("user_present_recall_interval_minutes") * 60
        if (manager.canShow(COUNT_KEY, LAST_SHOWN_KEY, intervalSeconds)) {
            manager.postNotification(RecallReminder.INSTANCE, emptyMap())
            // The showing is recorded only after the post returns, so a post that throws does not
            // count toward the limit.
            manager.recordShown(COUNT_KEY, LAST_SHOWN_KEY)
        }
    }

    companion object {
        /**
         * These keys name the stored count and last-shown time; canShow and recordShown must be
         * given the same pair.
         */
        const val COUNT_KEY = "user_present_count"
        const val LAST_SHOWN_KEY = "user_present_last_shown"
    }
}
