// Stand-in for the mobile ads SDK's loading and showing machinery: no network work. A load answers
// after a short delay on the main looper; a show calls the full-screen callbacks in the SDK's order.
// A test makes the next load or show fail through failNextLoad / failNextShow. A rewarded show
// earns no reward unless a test sets rewardOnShow.
package unnamed

import android.os.Handler
import android.os.Looper
import android.util.Log

object AdsTestControl {
    /** Delay before a load answers. */
    @JvmField
    var loadDelayMillis: Long = 200L

    /** Time an ad stays on screen before it is dismissed. */
    @JvmField
    var showDurationMillis: Long = 100L

    /** Value reported by each ad's paid event, in micros of USD. */
    @JvmField
    var paidValueMicros: Long = 0L

    /** Name of the ad source that served the ads; null when unknown. */
    @JvmField
    var adSourceName: String? = null

    /** Whether a rewarded show earns its reward; off unless a test turns it on. */
    @JvmField
    var rewardOnShow: Boolean = false

    /** Number of load requests made since the last [reset]. */
    @JvmField
    var loadRequests: Int = 0

    private var nextLoadError: AdError? = null
    private var nextShowError: AdError? = null
    private val handler: Handler get() = Handler(Looper.getMainLooper())

    @JvmStatic
    fun failNextLoad(message: String = "No fill.") {
        nextLoadError = AdError(3, message)
    }

    @JvmStatic
    fun failNextShow(message: String = "The ad can not be shown.") {
        nextShowError = AdError(1, message)
    }

    @JvmStatic
    fun reset() {
        loadDelayMillis = 200L
        showDurationMillis = 100L
        paidValueMicros = 0L
        adSourceName = null
        rewardOnShow = false
        loadRequests = 0
        nextLoadError = null
        nextShowError = null
    }

    internal fun <T> load(adUnitId: String, create: () -> T, onLoaded: (T) -> Unit, onFailed: (AdError) -> Unit) {
        loadRequests++
        val error = nextLoadError
        nextLoadError = null
        Log.i("Ads", "Loading ad for $adUnitId")
        handler.postDelayed({ if (error != null) onFailed(error) else onLoaded(create()) }, loadDelayMillis)
    }

    /** Shown, impression (with the paid event), reward for rewarded formats when [rewardOnShow], then dismissed. */
    internal fun show(callback: AdEventCallback?, reward: EarnedRewardListener?, paid: ((PaidAdValue) -> Unit)?) {
        val error = nextShowError
        nextShowError = null
        handler.post {
            if (error != null) {
                callback?.onAdDisplayFailed(error)
                return@post
            }
            // onAdClicked is never called here; in the SDK it follows a user's click on the ad.
            callback?.onAdDisplayed()
            callback?.onAdImpression()
            paid?.invoke(PaidAdValue(paidValueMicros, "USD", 1))
            if (rewardOnShow) reward?.onUserEarnedReward()
            // The ad dismisses itself after showDurationMillis, whereas in the SDK a full-screen
            // ad stays up until the user closes it.
            handler.postDelayed({ callback?.onAdDismissed() }, showDurationMillis)
        }
    }

    /** Holds the full-screen callback an ad reports to. */
    class CallbackHolder {
        var callback: AdEventCallback? = null
            private set

        fun setCallback(callback: AdEventCallback?) {
            this.callback = callback
        }
    }
}

/** An ad error: a code and a message. */
class AdError(val code: Int, val message: String)

/** Revenue of one impression. */
class PaidAdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int)

/** Request options; [flags] are passed through untouched. */
class AdRequestConfig(val flags: Int)

class AdRequestBuilder(val config: AdRequestConfig)

object AdsClientLogger {
    @JvmStatic
    fun error(message: String, error: Throwable?) {
        Log.e("Ads", message, error)
    }
}
