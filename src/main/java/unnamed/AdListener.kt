/*
 * Defines how a show request reports its end and what a show holds while it waits for its ad: a
 * manager keeps the PendingShow during the load and removes its TimeoutRunnable when the show ends
 * another way.
 */
package unnamed

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Hears how one ad show request ends. [onAdFailed] always carries a reason string, such as
 * "ads_disabled_or_vpn_disconnected", "rewarded_not_loaded" or a frequency-cap reason.
 */
interface AdListener {
    /** The ad is on screen. */
    fun onShown() {}

    /** The user earned the reward of a rewarded format. */
    fun onRewarded() {}

    /** The ad was closed, whether or not a reward was earned. */
    fun onDismissed() {}

    /** No ad was shown, for [reason]. */
    fun onAdFailed(reason: String)
}

/**
 * A show that waits for its ad to load: the Activity is held weakly, and [timeout] is the
 * runnable posted to give up after max_wait_seconds.
 */
class PendingShow(
    val activity: WeakReference<Activity>,
    val listener: AdListener,
    val timeout: TimeoutRunnable,
)

/** Runs [block] when a waiting show's time is up. */
class TimeoutRunnable(private val block: () -> Unit) : Runnable {
    /**
     * The block runs on whichever thread runs this Runnable, such as the handler it is posted to.
     */
    override fun run() = block()
}
